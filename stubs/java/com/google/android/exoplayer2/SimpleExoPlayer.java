// Stand-in for ExoPlayer 2.11 SimpleExoPlayer: plays the MediaSource's Uri with android.media.MediaPlayer and reports
// Player states (IDLE, BUFFERING, READY, ENDED) and errors to its listeners.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Context context;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private AudioAttributes audioAttributes;
    private int streamType = -1;
    private int state = STATE_IDLE;
    private boolean playWhenReady;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setAudioAttributes(AudioAttributes attributes) {
        audioAttributes = attributes;
    }

    public void setAudioStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setVideoSurfaceHolder(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) mediaPlayer.setDisplay(holder);
    }

    public void prepare(MediaSource source) {
        releasePlayer();
        MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        if (audioAttributes != null) {
            mp.setAudioAttributes(new android.media.AudioAttributes.Builder().setContentType(audioAttributes.contentType).build());
        } else if (streamType >= 0) {
            mp.setAudioStreamType(streamType);
        }
        if (surfaceHolder != null) mp.setDisplay(surfaceHolder);
        // Playback starts and READY is reported only once MediaPlayer's async prepare ends;
        // setPlayWhenReady before then just stores the flag.
        mp.setOnPreparedListener(p -> {
            if (playWhenReady) p.start();
            setState(STATE_READY);
        });
        mp.setOnCompletionListener(p -> setState(STATE_ENDED));
        mp.setOnErrorListener((p, what, extra) -> {
            fail("MediaPlayer error " + what + "/" + extra);
            return true;
        });
        try {
            mp.setDataSource(context, source.getUri());
            setState(STATE_BUFFERING);
            mp.prepareAsync();
        } catch (Exception e) {
            fail(String.valueOf(e));
        }
    }

    private void fail(String message) {
        ExoPlaybackException error = new ExoPlaybackException(message);
        for (EventListener l : listeners) l.onPlayerError(error);
        setState(STATE_IDLE);
    }

    private void setState(int newState) {
        state = newState;
        for (EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean play) {
        playWhenReady = play;
        if (mediaPlayer != null && state == STATE_READY) {
            if (play) mediaPlayer.start();
            else mediaPlayer.pause();
        }
        // Listeners hear the current state on every call, even if nothing changed, whereas
        // ExoPlayer reports only changes.
        setState(state);
    }

    @Override
    public void seekTo(long positionMs) {
        if (mediaPlayer != null && (state == STATE_READY || state == STATE_ENDED)) {
            mediaPlayer.seekTo((int) positionMs);
            // Goes from ENDED to READY without telling listeners, unlike ExoPlayer, which reports
            // the new state.
            if (state == STATE_ENDED) state = STATE_READY;
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void release() {
        releasePlayer();
        listeners.clear();
        state = STATE_IDLE;
    }
}
