// Stand-in for ExoMedia 4.x VideoView: a RelativeLayout over android.widget.VideoView (MediaPlayer) with a preview
// image and optional VideoControls that receive loading, duration, playback state and progress.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.devbrackets.android.exomedia.core.video.scale.ScaleType;

public class VideoView extends RelativeLayout {
    private final android.widget.VideoView player;
    private final ImageView previewImageView;
    private VideoControls controls;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private int repeatMode;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Playback runs through the platform MediaPlayer-based VideoView, not ExoPlayer as in
        // ExoMedia.
        player = new android.widget.VideoView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(player, lp);
        previewImageView = new ImageView(context);
        addView(previewImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        player.setOnPreparedListener(mp -> {
            mp.setLooping(repeatMode != 0);
            if (controls != null) {
                controls.setDuration(getDuration());
                controls.finishLoading();
            }
        });
        player.setOnCompletionListener(mp -> {
            if (controls != null) controls.updatePlaybackState(false);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (controls != null) controls.finishLoading();
            return false;
        });
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        // Only the preview image follows the scale type; the video keeps the platform view's own
        // aspect-fit sizing.
        previewImageView.setScaleType(scaleType == ScaleType.CENTER_INSIDE ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.FIT_CENTER);
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public ImageView getPreviewImageView() {
        return previewImageView;
    }

    public void setControls(VideoControls controls) {
        if (this.controls != null) this.controls.onDetachedFromView(this);
        this.controls = controls;
        if (controls != null) controls.onAttachedToView(this);
    }

    /** Player repeat mode: 0 off, otherwise the video loops. */
    public void setRepeatMode(int repeatMode) {
        // Any non-zero mode loops, but it is read only when the video is prepared, so a change
        // after that waits for the next setVideoURI, unlike ExoMedia, which applies it at once.
        this.repeatMode = repeatMode;
    }

    public void setVideoURI(Uri uri) {
        previewImageView.setVisibility(VISIBLE);
        if (controls != null) {
            controls.showLoading(true);
            controls.updatePlaybackState(false);
        }
        player.setVideoURI(uri);
    }

    public void start() {
        previewImageView.setVisibility(GONE);
        player.start();
        if (controls != null) controls.updatePlaybackState(true);
    }

    public void pause() {
        player.pause();
        if (controls != null) controls.updatePlaybackState(false);
    }

    public void seekTo(long milliseconds) {
        player.seekTo((int) milliseconds);
    }

    public void reset() {
        player.stopPlayback();
        previewImageView.setVisibility(VISIBLE);
        if (controls != null) controls.updatePlaybackState(false);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public int getBufferPercentage() {
        return player.getBufferPercentage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && controls != null) {
            if (controls.isVisible()) controls.animateVisibility(false);
            else {
                controls.show();
                if (isPlaying()) controls.hideDelayed();
            }
        }
        return true;
    }
}
