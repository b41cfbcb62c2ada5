package com.zalrevio.speechrecognitionview;

/**
 * Drives the bar heights of a RecognitionProgressView, one step per frame.
 */
public interface BarParamsAnimator {
    void start();

    void stop();

    void animate();
}
