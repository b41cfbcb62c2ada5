// Stand-in for mp3recorder's DataEncodeThread: no LAME here, so the PCM it is given is written to the file as a
// 16-bit WAV (RIFF header patched on stop), whatever the file's extension.
package com.czt.mp3recorder;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DataEncodeThread extends HandlerThread implements AudioRecord.OnRecordPositionUpdateListener {
    private static final int PROCESS_STOP = 1;
    private final RandomAccessFile out;
    private final List<short[]> tasks = Collections.synchronizedList(new ArrayList<>());
    private Handler handler;
    private long dataSize;

    /**
     * bufferSize is ignored in this stub, whereas the mp3recorder class uses it to size the byte
     * buffer that LAME writes its MP3 frames into.
     */
    public DataEncodeThread(File file, int bufferSize) throws FileNotFoundException {
        super("DataEncodeThread");
        try {
            out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            out.write(new byte[44]);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public synchronized void start() {
        super.start();
        handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == PROCESS_STOP) {
                    while (processData() > 0) ;
                    removeCallbacksAndMessages(null);
                    flushAndRelease();
                    getLooper().quit();
                }
            }
        };
    }

    public Handler getHandler() {
        if (handler == null) throw new IllegalStateException("DataEncodeThread not started");
        return handler;
    }

    public void sendStopMessage() {
        getHandler().sendEmptyMessage(PROCESS_STOP);
    }

    public void addTask(short[] rawData, int readSize) {
        tasks.add(Arrays.copyOf(rawData, readSize));
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
        processData();
    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        processData();
    }

    private int processData() {
        if (tasks.isEmpty()) return 0;
        short[] pcm = tasks.remove(0);
        byte[] bytes = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            bytes[2 * i] = (byte) pcm[i];
            bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        try {
            out.write(bytes);
            dataSize += bytes.length;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pcm.length;
    }

    /**
     * In mp3recorder this step flushes LAME's last MP3 frames into the file and releases the
     * encoder with LameUtil.close. This stub only rewrites the 44-byte header and closes the file.
     */
    private void flushAndRelease() {
        int rate = LameUtil.getSampleRate(), channels = LameUtil.getChannels();
        try {
            out.seek(0);
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes((int) (36 + dataSize)));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) channels));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * channels * 2));
            out.writeShort(Short.reverseBytes((short) (channels * 2)));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes((int) dataSize));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
