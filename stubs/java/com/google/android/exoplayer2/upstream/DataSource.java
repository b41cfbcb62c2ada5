// Stand-in for ExoPlayer 2.11 DataSource (MediaPlayer reads the Uri itself; only the factory type is kept).
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
