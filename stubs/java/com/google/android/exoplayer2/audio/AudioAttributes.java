// Stand-in for ExoPlayer 2.11 AudioAttributes (+Builder).
package com.google.android.exoplayer2.audio;

public final class AudioAttributes {
    /**
     * Only the content type is kept; ExoPlayer's usage and flags are absent.
     */
    public final int contentType;

    private AudioAttributes(int contentType) {
        this.contentType = contentType;
    }

    public static final class Builder {
        private int contentType;

        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(contentType);
        }
    }
}
