// Stand-in for ExoPlayer 2.11 DefaultTrackSelector (MediaPlayer picks the tracks itself).
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
