package com.zalrevio.media_browser.bean;

/**
 * Text stamped on an image: its color and background color, and where it goes (horizontal
 * 1 left, 2 center, else right; vertical 1 top, 2 middle, else bottom).
 */
public class WatermarkInfo {
    protected String text;
    protected String textColor = "#FFFFFF";
    protected String textBackground = "#66000000";
    protected int horizontalOrientation;
    protected int verticalOrientation;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getTextBackground() {
        return textBackground;
    }

    public int getHorizontalOrientation() {
        return horizontalOrientation;
    }

    public void setHorizontalOrientation(int horizontalOrientation) {
        this.horizontalOrientation = horizontalOrientation;
    }

    public int getVerticalOrientation() {
        return verticalOrientation;
    }

    public void setVerticalOrientation(int verticalOrientation) {
        this.verticalOrientation = verticalOrientation;
    }
}
