package com.photoselector.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.devbrackets.android.exomedia.ui.animation.BottomViewHideShowAnimation;
import com.devbrackets.android.exomedia.ui.animation.TopViewHideShowAnimation;
import com.devbrackets.android.exomedia.ui.widget.VideoControls;
import com.devbrackets.android.exomedia.util.TimeFormatUtil;
import com.zalrevio.weizhushou.R;

import java.util.LinkedList;
import java.util.List;

/**
 * 视频播放自定义控件
 */
public class VideoControlsMySoft extends VideoControls {

    private final String TAG = "VideoControlsMySoft";
    protected SeekBar seekBar;
    protected LinearLayout extraViewsContainer;
    private long lastUpdatedPosition;

    protected boolean userInteracting = false;
    private boolean showLoadingProgressBar = false;
    //是否自动播放视频
    private boolean autoPlayVideo = false;

    public VideoControlsMySoft(Context context) {
        super(context);
    }

    public VideoControlsMySoft(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoControlsMySoft(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VideoControlsMySoft(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * true 时自动播放
     *
     * @param autoPlayVideo
     */
    public void setAutoPlayVideo(boolean autoPlayVideo) {
        this.autoPlayVideo = autoPlayVideo;
    }

    /**
     * Sets the position in milliseconds of the current progress
     *
     * @param positionMillis The position of the progress
     */
    @Override
    public void setPosition(long positionMillis) {
        currentTimeTextView.setText(TimeFormatUtil.formatMs(positionMillis));
        // Progress is in milliseconds, the same unit setDuration uses for the seek bar's max.
        seekBar.setProgress((int) positionMillis);
    }

    /**
     * Sets the length in milliseconds of the video being played
     *
     * @param durationMillis The length of the video being played
     */
    @Override
    public void setDuration(long durationMillis) {
        // Text and max are rewritten only when the duration differs from the current max. Repeated
        // calls with the same duration cost nothing.
        if (durationMillis != seekBar.getMax()) {
            endTimeTextView.setText(TimeFormatUtil.formatMs(durationMillis));
            seekBar.setMax((int) durationMillis);
        }
    }

    /**
     * Updates the progress of the Video View with the given position
     * and buffer information.
     *
     * @param position        The current position being displayed in milliseconds
     * @param duration        The duration of the video in milliseconds
     * @param bufferPercent   The percentage (0 - 100) of the video that is currently buffered
     */
    @Override
    public void updateProgress(long position, long duration, int bufferPercent) {
        // Skipped entirely while the user drags the seek bar, so playback updates do not pull the
        // thumb away from the finger.
        if (!userInteracting) {
            // Buffered part is scaled from percent to the seek bar's millisecond range. Example:
            // max 120000 and bufferPercent 25 give 30000.
            seekBar.setSecondaryProgress((int) (seekBar.getMax() * (bufferPercent / 100.0f)));
            if (showLoadingProgressBar) {
                loadingProgressBar.setProgress(bufferPercent);
            }
            seekBar.setProgress((int) position);
            updateCurrentTime(position);
        }
    }

    /**
     * Updates the current time position text view,
     * and the progress bar and reduces the number
     * of times updates are actually called.
     *
     * @param currentPosition               The current position being displayed in milliseconds
     */
    protected void updateCurrentTime(long currentPosition) {
        // Text is rewritten only when the position has moved at least 1000 ms from the last
        // written value, in either direction, or when nothing has been written yet (0). Example:
        // last 5000, then 5400 is skipped and 6000 is written. A jump back from 9000 to 2000 is
        // also written.
        if ((Math.abs(currentPosition - lastUpdatedPosition) >= 1000 || lastUpdatedPosition == 0)) {
            lastUpdatedPosition = currentPosition;
            currentTimeTextView.setText(TimeFormatUtil.formatMs(currentPosition));
        }
    }

    @Override
    protected void retrieveViews() {
        // The superclass views must be bound first. The seek bar and extra container are looked up
        // in this class's own layout.
        super.retrieveViews();

        seekBar = (SeekBar) findViewById(R.id.exomedia_controls_video_seek);
        extraViewsContainer = (LinearLayout) findViewById(R.id.exomedia_controls_extra_container);

        // The loading bar is shown only when showLoadingProgressBar is true. The same flag gates
        // the loading bar updates in updateProgress, showLoading and finishLoading.
        loadingProgressBar.setVisibility(showLoadingProgressBar ? VISIBLE : GONE);
    }

    @Override
    protected void registerListeners() {
        // Runs the superclass registrations first, then attaches this class's seek listener, which
        // sets userInteracting.
        super.registerListeners();
        seekBar.setOnSeekBarChangeListener(new SeekBarChanged());
    }

    /**
     * Adds the extra view to the layout
     *
     * @param view The view to add
     */
    @Override
    public void addExtraView(View view) {
        extraViewsContainer.addView(view);
    }

    /**
     * Removes the extra view from the layout
     *
     * @param view The view to remove
     */
    @Override
    public void removeExtraView(View view) {
        extraViewsContainer.removeView(view);
    }

    /**
     * Returns the List of extra views
     *
     * @return The extra views in the order they appear in the container
     */
    @Override
    public List<View> getExtraViews() {
        int extraViewCount = extraViewsContainer.getChildCount();
        if (extraViewCount <= 0) {
            // An empty container falls back to the superclass result instead of an empty list.
            return super.getExtraViews();
        }

        // Children are copied in container order.
        List<View> ret = new LinkedList<>();
        for (int i = 0; i < extraViewCount; i++) {
            ret.add(extraViewsContainer.getChildAt(i));
        }

        return ret;
    }

    /**
     * Hides the controls after a delay if the user is not interacting with the controls.  This is a specialized setting specifically
     * for the VideoControlsMySoft in order to not hide the controls while the user is interacting with the seek controls
     *
     * @param delay The delay in milliseconds
     */
    @Override
    public void hideDelayed(long delay) {
        // The delay is stored even when no hide is scheduled.
        hideDelay = delay;

        // Nothing is scheduled for a negative delay, when hiding is disabled, during loading, or
        // while the seek bar is being dragged.
        if (delay < 0 || !canViewHide || isLoading || userInteracting) {
            return;
        }

        visibilityHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateVisibility(false);
            }
        }, delay);
    }

    /**
     * This is an internal method to handle the animation used to show or hide the controls
     *
     * @param visible True if the controls should be visible
     */
    @Override
    protected void animateVisibility(boolean visible) {
        // A request for the current state is ignored, so the animation is not replayed.
        if (isVisible == visible) {
            return;
        }

        // The text container is left alone when it is empty and empty text containers are set to
        // hide.
        if (!hideEmptyTextContainer || !isTextContainerEmpty()) {
            textContainer.startAnimation(new TopViewHideShowAnimation(textContainer, visible, 300L));
        }

        // While loading, the controls container is not animated, so it stays as it is until
        // loading ends.
        if (!isLoading) {
            controlsContainer.startAnimation(new BottomViewHideShowAnimation(controlsContainer, visible, 300L));
        }

        // The flag changes only after both animations have started.
        isVisible = visible;
        onVisibilityChanged();
    }

    /**
     * Updates the text container view visibility.
     */
    @Override
    protected void updateTextContainerVisibility() {
        // While the controls are hidden, nothing happens here. animateVisibility decides the text
        // container's state on the next show.
        if (!isVisible) {
            return;
        }

        boolean isEmpty = isTextContainerEmpty();
        if (hideEmptyTextContainer && isEmpty && textContainer.getVisibility() == VISIBLE) {
            //Hides the text container
            textContainer.clearAnimation();
            textContainer.startAnimation(new TopViewHideShowAnimation(textContainer, false, 300L));
        } else if ((!hideEmptyTextContainer || !isEmpty) && textContainer.getVisibility() != VISIBLE) {
            //Un-hides the text container
            textContainer.clearAnimation();
            textContainer.startAnimation(new TopViewHideShowAnimation(textContainer, true, 300L));
        }
    }

    /**
     * Sets the layout to show loading: disables the playback buttons
     * and shows the controls. The argument is ignored.
     *
     * @param show Unused
     */
    @Override
    public void showLoading(boolean show) {
        // A second call while already loading is ignored, so showLoading and finishLoading act
        // once per loading cycle. The argument has no effect.
        if (isLoading) {
            return;
        }

        isLoading = true;
        if (showLoadingProgressBar) {
            loadingProgressBar.setVisibility(View.VISIBLE);
        }

        playPauseButton.setEnabled(false);
        previousButton.setEnabled(false);
        nextButton.setEnabled(false);
        show();
    }

    /**
     * Hides the loading layout
     */
    @Override
    public void finishLoading() {
        // Works only after showLoading. It restores the buttons and refreshes the play state. It
        // then runs the play/pause click handler once when autoPlayVideo is set and the video is
        // not already playing.
        if (!isLoading) {
            return;
        }

        isLoading = false;
        if (showLoadingProgressBar) {
            loadingProgressBar.setVisibility(View.GONE);
        }

        playPauseButton.setEnabled(true);
        // Previous and next follow their entries in enabledViews, and default to enabled when no
        // entry exists.
        previousButton.setEnabled(enabledViews.get(R.id.exomedia_controls_previous_btn, true));
        nextButton.setEnabled(enabledViews.get(R.id.exomedia_controls_next_btn, true));

        //如果已由外部来源播放，请告诉用户
        updatePlaybackState(videoView != null && videoView.isPlaying());

        //内容加载完毕后自动播放视频
        if (autoPlayVideo && !(videoView != null && videoView.isPlaying()))
            onPlayPauseClick();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.view_video_preview_controls;
    }

    /**
     * This is a specialized listener class
     * to remove the need for the showing of the controls and updating the current time
     * in the {@link VideoControlsMySoft#updateProgress(long, long, int)} when
     * the user is interacting with the seek bar.
     */
    protected class SeekBarChanged implements SeekBar.OnSeekBarChangeListener {

        /**
         * Last position the user dragged to, in milliseconds. It keeps its old value if a drag
         * produces no user progress change.
         */
        private long seekToTime;

        /**
         * Records the seek target and updates the {@link #currentTimeTextView}
         * with the progress that the user is currently scrolling to
         *
         * @param seekBar      The seek bar the user is interacting with
         * @param progress     The current progress through the video
         * @param fromUser     True if the progress change was the result of user interaction
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic setProgress calls from updateProgress also arrive here. They are
            // ignored so they cannot overwrite the seek target.
            if (!fromUser) {
                return;
            }

            seekToTime = progress;
            if (currentTimeTextView != null) {
                currentTimeTextView.setText(TimeFormatUtil.formatMs(seekToTime));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Set before notifying, so updateProgress and hideDelayed stop acting for the whole
            // drag.
            userInteracting = true;
            // The internal listener runs only when no external listener exists or it returns
            // false.
            if (seekListener == null || !seekListener.onSeekStarted()) {
                internalListener.onSeekStarted();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Cleared first, so progress updates resume as soon as the seek is handed on.
            userInteracting = false;
            if (seekListener == null || !seekListener.onSeekEnded(seekToTime)) {
                internalListener.onSeekEnded(seekToTime);
            }

        }

    }
}
