package com.zalrevio.speechrecognitionview;

import java.util.Random;

/**
 * Bars follow the input level: each onRmsChanged sets new target heights, and every frame moves
 * each bar part of the way towards its target.
 */
public class RmsAnimator implements BarParamsAnimator {

    private final float[] heights;
    private final float[] minHeights;
    private final float[] maxHeights;
    private final float[] targets;
    private final Random random = new Random();
    private boolean running;

    RmsAnimator(float[] heights, float[] minHeights, float[] maxHeights) {
        this.heights = heights;
        this.minHeights = minHeights;
        this.maxHeights = maxHeights;
        this.targets = minHeights.clone();
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public void animate() {
        if (!running) {
            return;
        }
        for (int i = 0; i < heights.length; i++) {
            heights[i] += (targets[i] - heights[i]) * 0.3f;
        }
    }

    /**
     * Levels of about 0 and below keep the bars at their minimum; 10 and above raise them to their
     * maximum, each bar varied a little so they do not move in step.
     */
    public void onRmsChanged(float rmsdB) {
        float level = Math.max(0f, Math.min(1f, rmsdB / 10f));
        for (int i = 0; i < targets.length; i++) {
            float share = level * (0.6f + 0.4f * random.nextFloat());
            targets[i] = minHeights[i] + (maxHeights[i] - minHeights[i]) * share;
        }
    }
}
