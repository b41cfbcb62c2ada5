// Stand-in for ExoPlayer 2.11 MediaSource: here it carries the media Uri the player opens.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    Uri getUri();
}
