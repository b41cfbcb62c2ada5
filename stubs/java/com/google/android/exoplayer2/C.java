// Stand-in for ExoPlayer 2.11 C (constants used).
package com.google.android.exoplayer2;

public final class C {
    public static final int CONTENT_TYPE_MOVIE = android.media.AudioAttributes.CONTENT_TYPE_MOVIE;
}
