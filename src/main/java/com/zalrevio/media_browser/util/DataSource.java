package com.zalrevio.media_browser.util;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public class DataSource {

    /**
     * A progressive media source (mp4, mkv, ...) for a local file or an http(s) URL.
     */
    public static MediaSource buildMediaSource(Context context, Uri uri) {
        return new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(context, "media_browser"))
                .createMediaSource(uri);
    }
}
