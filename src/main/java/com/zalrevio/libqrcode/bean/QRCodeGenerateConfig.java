package com.zalrevio.libqrcode.bean;

/**
 * A QR image to generate: its text, the file to write, and size / logo options.
 */
public class QRCodeGenerateConfig {
    private String content;
    private String generatePath;
    private Options options;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getGeneratePath() {
        return generatePath;
    }

    public void setGeneratePath(String generatePath) {
        this.generatePath = generatePath;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    /**
     * Size in pixels and an optional logo (path or URL) drawn in the middle; read by Gson.
     */
    public static class Options {
        private int width = 500;
        private int height = 500;
        private String logoPath;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getLogoPath() {
            return logoPath;
        }
    }
}
