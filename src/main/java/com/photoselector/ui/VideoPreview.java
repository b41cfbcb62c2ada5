/*
 * Video player for one page of a paged photo and video preview. The constructor stores the page
 * index, the media model and a weak reference to the hosting activity, then sets up the view.
 * Setup sets the scale mode, installs VideoControlsMySoft carrying the auto-play flag, and
 * registers a page-change listener on the activity's ViewPager. When this view's page is selected,
 * the video loads; when another page is selected, playback is reset. Whenever the view stops being
 * visible, playback is paused.
 */
package com.photoselector.ui;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.photoselector.model.PhotoModel;

import java.lang.ref.WeakReference;

/**
 * 视频播放
 */
public class VideoPreview extends VideoView {

    /**
     * Held weakly so this view does not keep the activity reachable; every use checks get() for
     * null first.
     */
    private WeakReference<BasePhotoPreviewActivity> activityRef;
    private int position;
    /**
     * Last index reported by the pager, compared against position to decide between loading and
     * resetting.
     */
    private int pageSelectPosition;
    private PhotoModel photoModel;
    private Context context;
    private VideoControlsMySoft controlsMySoft;
    //是否自动播放视频
    private boolean autoPlayVideo = false;

    public VideoPreview(BasePhotoPreviewActivity activity, int positon, PhotoModel photoModel, boolean autoPlayVideo) {
        super(activity.getBaseContext());
        this.position = positon;
        this.photoModel = photoModel;
        this.activityRef = new WeakReference<>(activity);
        this.autoPlayVideo = autoPlayVideo;

        // initView runs only while the activity is still reachable; otherwise the view is left
        // without custom controls or a pager listener.
        if (activityRef.get() != null)
            initView(activityRef.get().getBaseContext());
    }

    private void initView(Context context) {
        this.context = context;

        initPreview();
        initControl();
        initVideoByPager();
    }

    private void initPreview() {
        //设置缩放模式
        setScaleType(ScaleType.CENTER_INSIDE);
        if (getPreviewImageView() != null)
            getPreviewImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    private void initControl() {
        controlsMySoft = new VideoControlsMySoft(context);
        controlsMySoft.setAutoPlayVideo(autoPlayVideo);
        setControls(controlsMySoft);

        //Sets the VideoView's repeat mode (1 = repeat the current video)
        setRepeatMode(1);
    }

    private void initVideoByPager() {
        // Without a ViewPager there is no page tracking, and the video is never loaded
        // automatically.
        if (activityRef == null || activityRef.get() == null || activityRef.get().getViewPager() == null)
            return;

        ViewPager viewPager = activityRef.get().getViewPager();
        // Every VideoPreview adds its own listener to the shared pager, so one page change reaches
        // all previews and each compares the index with its own position.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                pageSelectPosition = i;
                if (position != pageSelectPosition)
                    resetLoad();
                else
                    loadVideo();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // The page shown first gets no selection callback until the user pages, so the current
        // item is checked here to load that page's video straight away.
        int currentItem = viewPager.getCurrentItem();
        pageSelectPosition = currentItem;
        if (position == currentItem)
            loadVideo();
    }

    /**
     * 视频预览时，隐藏时展开顶部和底部布局
     */
    private void toggleOutTopBottomLayout() {
        // Acts only while the activity's isUp() returns true.
        if (activityRef != null && activityRef.get() != null && activityRef.get().isUp()) {
            activityRef.get().setUp(true);
            activityRef.get().changeTopBottomLayout();
        }
    }

    /**
     * 加载视频
     */
    public void loadVideo() {
        if (photoModel == null)
            return;

        toggleOutTopBottomLayout();

        //加载缩略图
        getPreviewImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The same path is loaded by Glide as a still preview image, which is displayed while
        // setVideoURI prepares playback.
        Glide.with(getContext()).load(photoModel.getImagePath()).into(getPreviewImageView());

        //开始播放视频
        setVideoURI(Uri.parse(photoModel.getImagePath()));
    }

    /**
     * 切换到其他页面时重置视频
     */
    private void resetLoad() {
        // Clears the loaded media, so returning to this page loads the video again through
        // loadVideo.
        reset();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        //View是否可见
        if (visibility != VISIBLE && isPlaying()) {
            pause();
        }

    }
}
