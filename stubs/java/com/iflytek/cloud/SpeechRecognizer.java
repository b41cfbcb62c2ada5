// Stand-in for iFlytek MSC SpeechRecognizer (a cloud engine): no audio is recognised; on stopListening it
// returns, in the engine's iat JSON, the text set by the system property "iflytek.stub.text" or setStubText.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    public static final String STUB_TEXT_PROPERTY = "iflytek.stub.text";
    private static String stubText;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Parameters are kept but never read in this stub, so settings such as language or audio
     * source change nothing, unlike the iFlytek engine, which applies them to each session.
     */
    private final Map<String, String> params = new HashMap<>();
    private RecognizerListener listener;
    private boolean listening;

    /** Sets the text the next sessions recognise (overrides the system property); null goes back to the property. */
    public static void setStubText(String text) {
        stubText = text;
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (initListener != null) recognizer.main.post(() -> initListener.onInit(0));
        return recognizer;
    }

    public synchronized boolean setParameter(String key, String value) {
        if ("params".equals(key)) {
            params.clear();
        } else if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return true;
    }

    public synchronized int startListening(RecognizerListener l) {
        if (listening) return 20017;
        listener = l;
        listening = true;
        // No microphone is opened here, unlike the iFlytek recognizer, which records from the
        // device by default; the stub only reports the start and a zero volume.
        main.post(() -> {
            l.onBeginOfSpeech();
            l.onVolumeChanged(0, new byte[0]);
        });
        return 0;
    }

    /** Reports the volume of 16-bit little-endian PCM, 0..30 as the engine does. */
    public synchronized int writeAudio(byte[] buffer, int offset, int length) {
        if (!listening) return 21004;
        final RecognizerListener l = listener;
        long sum = 0;
        int n = 0;
        for (int i = offset; i + 1 < offset + length; i += 2, n++) {
            int s = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
            sum += (long) s * s;
        }
        double rms = n == 0 ? 0 : Math.sqrt(sum / (double) n);
        final int volume = (int) Math.min(30, rms <= 1 ? 0 : 20 * Math.log10(rms) / 3);
        final byte[] data = new byte[Math.max(0, length)];
        System.arraycopy(buffer, offset, data, 0, data.length);
        main.post(() -> l.onVolumeChanged(volume, data));
        return 0;
    }

    public synchronized void stopListening() {
        if (!listening) return;
        listening = false;
        final RecognizerListener l = listener;
        final String text = stubText != null ? stubText : System.getProperty(STUB_TEXT_PROPERTY, "");
        main.post(() -> {
            l.onEndOfSpeech();
            if (text.isEmpty()) {
                l.onError(new SpeechError(10118, "您好像没有说话哦"));
            } else {
                l.onResult(new RecognizerResult(toIatJson(text)), true);
            }
        });
    }

    public synchronized void cancel() {
        listening = false;
        listener = null;
    }

    public synchronized boolean isListening() {
        return listening;
    }

    public boolean destroy() {
        cancel();
        return true;
    }

    private static String toIatJson(String text) {
        try {
            JSONArray ws = new JSONArray();
            ws.put(new JSONObject().put("bg", 0).put("cw", new JSONArray().put(new JSONObject().put("sc", 0).put("w", text))));
            return new JSONObject().put("sn", 1).put("ls", true).put("bg", 0).put("ed", 0).put("ws", ws).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
