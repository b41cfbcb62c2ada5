package com.zalrevio.plugin.signpad;

import java.io.Serializable;

/**
 * One recorded touch point of a stroke.
 */
public class SerPoint implements Serializable {
    private float x;
    private float y;

    public SerPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * Moves the point into a frame whose top-left is (left, top). When isHorizontal, the frame is
     * also turned a quarter counter-clockwise, width being its size along x before turning.
     */
    public void changePoint(int left, int top, int width, boolean isHorizontal) {
        float nx = x - left;
        float ny = y - top;
        if (isHorizontal) {
            x = ny;
            y = width - nx;
        } else {
            x = nx;
            y = ny;
        }
    }
}
