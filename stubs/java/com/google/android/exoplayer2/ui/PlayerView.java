// Stand-in for ExoPlayer 2.11 PlayerView: a SurfaceView for the player's video and a bottom controller with the
// exo_play / exo_pause buttons (ids from the app's R by name).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlayerView extends FrameLayout {
    private final SurfaceView surfaceView;
    private final LinearLayout controller;
    private final ImageButton playButton;
    private final ImageButton pauseButton;
    private SimpleExoPlayer player;
    private boolean controllerHideOnTouch = true;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        controller = new LinearLayout(context);
        controller.setGravity(Gravity.CENTER);
        controller.setBackgroundColor(0x66000000);
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        playButton = button(context, "exo_play", android.R.drawable.ic_media_play);
        pauseButton = button(context, "exo_pause", android.R.drawable.ic_media_pause);
        playButton.setOnClickListener(v -> {
            if (player == null) return;
            if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
            player.setPlayWhenReady(true);
        });
        pauseButton.setOnClickListener(v -> {
            if (player != null) player.setPlayWhenReady(false);
        });
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (player != null) player.setVideoSurfaceHolder(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (player != null) player.setVideoSurfaceHolder(null);
            }
        });
        updateButtons();
    }

    private ImageButton button(Context context, String idName, int icon) {
        ImageButton b = new ImageButton(context);
        b.setId(getResources().getIdentifier(idName, "id", context.getPackageName()));
        b.setImageResource(icon);
        b.setBackground(null);
        controller.addView(b);
        return b;
    }

    private void updateButtons() {
        boolean playing = player != null && player.getPlayWhenReady()
                && player.getPlaybackState() != Player.STATE_ENDED && player.getPlaybackState() != Player.STATE_IDLE;
        playButton.setVisibility(playing ? GONE : VISIBLE);
        pauseButton.setVisibility(playing ? VISIBLE : GONE);
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
        if (player != null) {
            // A listener is added on each call and never taken off an earlier player, whereas
            // ExoPlayer moves its listener to the new player.
            player.addListener(new Player.DefaultEventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    updateButtons();
                }
            });
            if (surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid()) {
                player.setVideoSurfaceHolder(surfaceView.getHolder());
            }
        }
        updateButtons();
    }

    public void setControllerHideOnTouch(boolean controllerHideOnTouch) {
        this.controllerHideOnTouch = controllerHideOnTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With hide-on-touch off, taps do nothing here, while ExoPlayer still shows a hidden
        // controller.
        if (event.getAction() == MotionEvent.ACTION_UP && controllerHideOnTouch) {
            // Each tap toggles the bar, which never hides by itself as ExoPlayer's controller does
            // after a timeout.
            controller.setVisibility(controller.getVisibility() == VISIBLE ? GONE : VISIBLE);
        }
        return true;
    }
}
