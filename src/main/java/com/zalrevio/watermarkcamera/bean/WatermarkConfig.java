package com.zalrevio.watermarkcamera.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Watermark content (read from JSON by field name): a title and groups of label / value items.
 */
public class WatermarkConfig {
    private String title;
    /**
     * Scale of the watermark relative to its container width, also applied to its text size.
     */
    private float size = 1f;
    /**
     * Background opacity, 0 to 1.
     */
    private float opacity = 1f;
    private List<List<Item>> items = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public float getSize() {
        return size;
    }

    public float getOpacity() {
        return opacity;
    }

    public List<List<Item>> getItems() {
        return items;
    }

    public static class Item {
        private String title;
        private String content;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }
    }
}
