// Stand-in for ExoPlayer 2.11 DefaultDataSourceFactory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    /**
     * Context and user agent are ignored.
     */
    public DefaultDataSourceFactory(Context context, String userAgent) {
    }
}
