// Stand-in for ExoMedia 4.x VideoControls: the abstract controls bound to a VideoView (play/pause, seek, auto hide,
// progress polling). Views are found by the ExoMedia id names (exomedia_controls_*) in the subclass's layout.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devbrackets.android.exomedia.listener.VideoControlsSeekListener;

import java.util.LinkedList;
import java.util.List;

public abstract class VideoControls extends RelativeLayout {
    public static final int DEFAULT_CONTROL_HIDE_DELAY = 2000;

    protected TextView currentTimeTextView;
    protected TextView endTimeTextView;
    protected TextView titleTextView;
    protected TextView subTitleTextView;
    protected TextView descriptionTextView;
    protected ImageView playPauseButton;
    protected ImageView previousButton;
    protected ImageView nextButton;
    protected ProgressBar loadingProgressBar;
    protected ViewGroup controlsContainer;
    protected ViewGroup textContainer;

    protected Handler visibilityHandler = new Handler(Looper.getMainLooper());
    protected VideoView videoView;
    protected VideoControlsSeekListener seekListener;
    protected InternalListener internalListener = new InternalListener();
    protected SparseBooleanArray enabledViews = new SparseBooleanArray();

    protected long hideDelay = DEFAULT_CONTROL_HIDE_DELAY;
    protected boolean isLoading = false;
    protected boolean isVisible = true;
    protected boolean canViewHide = true;
    protected boolean hideEmptyTextContainer = true;

    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Runnable progressPoll = new Runnable() {
        @Override
        public void run() {
            if (videoView != null) updateProgress(videoView.getCurrentPosition(), videoView.getDuration(), videoView.getBufferPercentage());
            progressHandler.postDelayed(this, 500);
        }
    };

    public VideoControls(Context context) {
        super(context);
        setup(context);
    }

    public VideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public VideoControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    public VideoControls(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context);
    }

    public abstract void setPosition(long position);

    public abstract void setDuration(long duration);

    public abstract void updateProgress(long position, long duration, int bufferPercent);

    protected abstract int getLayoutResource();

    protected abstract void animateVisibility(boolean toVisible);

    protected abstract void updateTextContainerVisibility();

    public abstract void showLoading(boolean initialLoad);

    public abstract void finishLoading();

    protected void setup(Context context) {
        View.inflate(context, getLayoutResource(), this);
        retrieveViews();
        registerListeners();
        updatePlayPauseImage(false);
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V find(String name) {
        // Views are bound by id name at run time, so a layout lacking one leaves that field null,
        // where ExoMedia binds its own R ids.
        int id = getResources().getIdentifier("exomedia_controls_" + name, "id", getContext().getPackageName());
        return id == 0 ? null : (V) findViewById(id);
    }

    protected void retrieveViews() {
        currentTimeTextView = find("current_time");
        endTimeTextView = find("end_time");
        titleTextView = find("title");
        subTitleTextView = find("sub_title");
        descriptionTextView = find("description");
        playPauseButton = find("play_pause_btn");
        previousButton = find("previous_btn");
        nextButton = find("next_btn");
        loadingProgressBar = find("video_loading");
        controlsContainer = find("interactive_container");
        textContainer = find("text_container");
    }

    protected void registerListeners() {
        if (playPauseButton != null) playPauseButton.setOnClickListener(v -> onPlayPauseClick());
    }

    void onAttachedToView(VideoView view) {
        view.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoView = view;
    }

    void onDetachedFromView(VideoView view) {
        view.removeView(this);
        videoView = null;
        progressHandler.removeCallbacks(progressPoll);
    }

    public void updatePlaybackState(boolean isPlaying) {
        updatePlayPauseImage(isPlaying);
        progressHandler.removeCallbacks(progressPoll);
        if (isPlaying) {
            progressHandler.post(progressPoll);
            hideDelayed();
        } else {
            show();
        }
    }

    protected void updatePlayPauseImage(boolean isPlaying) {
        if (playPauseButton != null) {
            // Uses the platform play and pause icons rather than ExoMedia's own drawables.
            playPauseButton.setImageResource(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
    }

    public void show() {
        visibilityHandler.removeCallbacksAndMessages(null);
        clearAnimation();
        animateVisibility(true);
    }

    public void hideDelayed() {
        hideDelayed(hideDelay);
    }

    public void hideDelayed(long delay) {
        hideDelay = delay;
        if (delay < 0 || !canViewHide || isLoading) return;
        visibilityHandler.postDelayed(() -> animateVisibility(false), delay);
    }

    public boolean isVisible() {
        return isVisible;
    }

    public List<View> getExtraViews() {
        return new LinkedList<>();
    }

    public void addExtraView(View view) {
    }

    public void removeExtraView(View view) {
    }

    protected void onPlayPauseClick() {
        internalListener.onPlayPauseClicked();
    }

    protected void onVisibilityChanged() {
    }

    protected boolean isTextContainerEmpty() {
        for (TextView t : new TextView[]{titleTextView, subTitleTextView, descriptionTextView}) {
            if (t != null && !TextUtils.isEmpty(t.getText())) return false;
        }
        return true;
    }

    protected class InternalListener implements VideoControlsSeekListener {
        protected boolean pausedForSeek = false;

        public boolean onPlayPauseClicked() {
            if (videoView == null) return false;
            if (videoView.isPlaying()) videoView.pause();
            else videoView.start();
            return true;
        }

        @Override
        public boolean onSeekStarted() {
            if (videoView == null) return false;
            if (videoView.isPlaying()) {
                pausedForSeek = true;
                videoView.pause();
            }
            show();
            return true;
        }

        @Override
        public boolean onSeekEnded(long seekTime) {
            if (videoView == null) return false;
            videoView.seekTo(seekTime);
            if (pausedForSeek) {
                pausedForSeek = false;
                videoView.start();
                hideDelayed();
            }
            return true;
        }
    }
}
