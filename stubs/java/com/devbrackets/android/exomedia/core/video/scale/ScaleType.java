// Stand-in for ExoMedia 4.x ScaleType.
package com.devbrackets.android.exomedia.core.video.scale;

public enum ScaleType {
    CENTER_INSIDE,
    FIT_CENTER
}
