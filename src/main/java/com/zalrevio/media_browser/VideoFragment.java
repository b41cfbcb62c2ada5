/*
 * Plays one video page with ExoPlayer, creating the player only after the view exists and the page
 * is visible to the user, and releasing it when the view is destroyed. Touches on the player view
 * toggle the host's top bar on release; holding about one second without moving more than 20
 * pixels vibrates and opens the bottom dialog through a handler. Saving downloads a remote video
 * on an IO thread, or takes the local path as is, then reports through MediaEvent and the host's
 * onSaveBegin and onSaveEnd callbacks.
 */
package com.zalrevio.media_browser;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.FileConvert;
import com.zalrevio.media_browser.base.BaseFragment;
import com.zalrevio.media_browser.bean.MediaBrowserSource;
import com.zalrevio.media_browser.event.MediaEvent;
import com.zalrevio.media_browser.util.DataSource;
import com.zalrevio.media_browser.util.MediaHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;

import okhttp3.Response;

public class VideoFragment extends BaseFragment {

    private SimpleExoPlayer player;
    /**
     * Holds the fragment only weakly, so a pending delayed message does not keep a destroyed
     * fragment alive.
     */
    private LongClickHandler longClickHandler = new LongClickHandler(VideoFragment.this);

    private PlayerView playerView;
    private ImageView playBtn;
    private Disposable disposable;

    /**
     * Both flags gate lazyInit: the view must exist and the player must not already be built.
     */
    private boolean isViewCreated;
    private boolean isPlayerInited;

    public static VideoFragment newInstance(MediaBrowserSource mediaBrowserSource, int index) {
        VideoFragment videoFragment = new VideoFragment();
        Bundle bundle = toBundle(mediaBrowserSource, null, index);
        videoFragment.setArguments(bundle);
        return videoFragment;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_video;
    }

    @Override
    protected void bindView(View view) {
        playerView = view.findViewById(R.id.player_view);
        playBtn = view.findViewById(R.id.play_btn);
    }

    /**
     * Resets both flags so a later view creation builds a fresh player, and disposes a running
     * save so its callbacks don't fire after the view is gone.
     */
    @Override
    public void onDestroyView() {
        if (player != null) {
            player.release();
        }
        isViewCreated = false;
        isPlayerInited = false;
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (isPlaying()) {
            pause();
        }
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!getUserVisibleHint() && isPlaying() && playerView != null) {
            pause();
        }
        lazyInit();
    }

    @Override
    protected void init() {
        isViewCreated = true;
        lazyInit();
    }

    /**
     * init and setUserVisibleHint can arrive in either order, so both call here and only the call
     * that finds all conditions met builds the player.
     */
    private void lazyInit() {
        if (!isViewCreated || !getUserVisibleHint() || isPlayerInited) {
            return;
        }
        initPlayer();
        addListener();
        isPlayerInited = true;
    }

    private void initPlayer() {
         player = ExoPlayerFactory.newSimpleInstance(getActivity(), new DefaultTrackSelector());
        // 配置音频焦点
        if (Build.VERSION.SDK_INT >= 21) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(C.CONTENT_TYPE_MOVIE)
                    .build();
            player.setAudioAttributes(audioAttributes);
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        playerView.setPlayer(player);
        String videoSource = browserSource.getVideoSource();
        // The "http" prefix also matches "https"; anything else is taken as a local file path.
        Uri videoUri = videoSource.startsWith("http") ? Uri.parse(videoSource) : Uri.fromFile(new File(videoSource));
        player.prepare(DataSource.buildMediaSource(getActivity(), videoUri));
    }

    private void addListener() {
        playerView.setControllerHideOnTouch(true);
        player.addListener(new Player.DefaultEventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // The play button shows whenever playback is not running, and always once the
                // video has ended.
                boolean isPlaying =isPlaying();
                playBtn.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
                if(player.getPlaybackState() == Player.STATE_ENDED){ //视频结束未自动恢复播放
                    playBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e("VideoFragment", "toastError: " + error);
                MediaEvent.post(2, 1000);
            }

            private void toastError(Throwable throwable) {
                MediaEvent.post(2, 1000);
                Log.e("VideoFragment", "toastError: " + throwable);
            }
        });
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        initPlayerViewTouchListener();
    }

    /**
     * Touch-down position, kept so ACTION_MOVE can measure how far the finger has travelled.
     */
    float downX;
    float downY;

    private void initPlayerViewTouchListener() {
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = motionEvent.getX();
                        downY = motionEvent.getY();
                        // Posts the long-press message after 1000 ms; it is cancelled on release,
                        // on any other action, or by a move farther than 20 px. A move of (12, 16)
                        // gives a distance of exactly 20, which keeps it pending.
                        longClickHandler.sendEmptyMessageDelayed(0, 1000);
                        break;
                    case MotionEvent.ACTION_UP:
                        longClickHandler.removeMessages(0);
                        if(mListener != null)
                            mListener.onVideoControllerChange();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        double distance = Math.sqrt((motionEvent.getX() - downX) * (motionEvent.getX() - downX) + (motionEvent.getY() - downY) * (motionEvent.getY() - downY));
                        if (distance > 20) {
                            if (longClickHandler != null) {
                                longClickHandler.removeMessages(0);
                            }
                        }
                        break;
                    default:
                        longClickHandler.removeMessages(0);
                        break;
                }
                // Returning false lets the player view still handle the touch for its own
                // controller.
                return false;
            }
        });
    }

    /**
     * Counts as playing only if the player exists, is neither ended nor idle, and is set to play
     * when ready.
     */
    private boolean isPlaying() {
        return player != null
                && player.getPlaybackState() != Player.STATE_ENDED
                && player.getPlaybackState() != Player.STATE_IDLE
                && player.getPlayWhenReady();
    }

    /**
     * Goes through the controller's own play button rather than calling the player directly.
     */
    private void play() {
        if (playerView != null) {
            playerView.findViewById(R.id.exo_play).performClick();
        }
    }

    private void pause() {
        if (playerView != null) {
            playerView.findViewById(R.id.exo_pause).performClick();
        }
    }

    @Override
    public void onSave() {
        if (mListener != null) {
            // The map step runs on an IO thread and both consumers run on the main thread.
            disposable = Observable.just(browserSource).map(new Function<MediaBrowserSource, File>() {
                @Override
                public File apply(MediaBrowserSource source) {
                    File videoFile = null;
                    String videoSource = browserSource.getVideoSource();
                    if (videoSource.startsWith("http")) {
                        try {
                            // Takes the text after the last slash, so ".../clip.mp4" becomes
                            // "clip.mp4", stored under "sample_media" in external storage.
                            String fileName = videoSource.substring(videoSource.lastIndexOf("/") + 1);
                            File localVideoSource = new File(Environment.getExternalStorageDirectory(), "sample_media");
                            videoFile = new File(localVideoSource.getAbsolutePath(), fileName);
                            Response response = OkGo.<File>get(videoSource).execute();
                            String contentLength = response.header("Content-Length");
                            // Reuses an existing file whose length matches the Content-Length
                            // header; a missing header never matches, so the file is downloaded
                            // again. The response is closed here because its body is not read.
                            if (videoFile.exists() && videoFile.isFile() && TextUtils.equals(contentLength, videoFile.length() + "")) {
                                response.close();
                                return videoFile;
                            }
                            // Writes the response body to the target file, then adds the file to
                            // the media album.
                            videoFile = new FileConvert(localVideoSource.getAbsolutePath(), fileName).convertResponse(response);
                            MediaHelper.syncToAlbum(getActivity(), videoFile);
                        } catch (Throwable throwable) {
                            // The failure is passed on to the error consumer, so a partly
                            // written file is not reported as saved.
                            Log.e("VideoFragment", String.valueOf(throwable.getMessage()));
                            throw new RuntimeException(throwable);
                        }
                    } else {
                        videoFile = new File(videoSource);
                    }
                    return videoFile;
                }
            }).subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Consumer<File>() {
                @Override
                public void accept(File file) {
                    // An existing file posts code 5 with its absolute path and a toast; otherwise
                    // code 2 with 999 is posted.
                    if (file != null && file.exists() && file.isFile()) {
                        MediaEvent.post(5, file.getAbsolutePath());
                        Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_SHORT).show();
                    } else {
                        MediaEvent.post(2, 999);
                    }
                    mListener.onSaveEnd(index);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    MediaEvent.post(2, 999);
                    mListener.onSaveEnd(index);
                }
            });
            // onSave runs from a click on the main thread and results are delivered to the main
            // thread later, so this begin call comes before the matching onSaveEnd.
            mListener.onSaveBegin(index);
        }
    }

    /**
     * Created with the fragment, so it delivers messages on the thread that built the fragment.
     */
    private static class LongClickHandler extends Handler {

        private final WeakReference<VideoFragment> context;

        private LongClickHandler(VideoFragment context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VideoFragment fragment = context.get();
            // Does nothing if the fragment has been collected or is no longer attached to an
            // activity.
            if (fragment != null && fragment.getActivity() != null) {
                Vibrator vibrator = (Vibrator) fragment.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(5);
                fragment.showBottomDialog();
            }
        }
    }

}
