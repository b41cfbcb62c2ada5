// Stand-in for mp3recorder's LameUtil (the LAME MP3 encoder, native): keeps the input format for DataEncodeThread,
// which writes WAV (PCM) instead of MP3.
package com.czt.mp3recorder.util;

import android.media.AudioFormat;

public class LameUtil {
    static int sampleRate = 16000;
    static int channels = 1;

    public static void init(int inSampleRate, int inChannel, int outSampleRate, int outBitrate, int quality) {
        sampleRate = inSampleRate;
        channels = inChannel == 2 || inChannel == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    public static int getSampleRate() {
        return sampleRate;
    }

    public static int getChannels() {
        return channels;
    }
}
