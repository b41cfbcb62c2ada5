// Stands in for the customised EaseUI kit: the hold-to-talk recorder (a device: it writes an empty AMR file and times the press).
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class EaseVoiceRecorderView extends LinearLayout {
    public interface EaseVoiceRecorderCallback {
        void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength, boolean success);

        void onVoiceRecordStart(boolean success);
    }

    private final TextView hintView;
    private File voiceFile;

    public EaseVoiceRecorderView(Context context) {
        this(context, null);
    }

    public EaseVoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        hintView = new TextView(context);
        hintView.setTextColor(Color.WHITE);
        hintView.setPadding(40, 30, 40, 30);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#99000000"));
        background.setCornerRadius(16);
        hintView.setBackground(background);
        addView(hintView);
        setVisibility(INVISIBLE);
    }

    /**
     * Down starts a recording, up ends it: pressed for at least a second it is handed to the callback with its
     * length in seconds (from the event times); released above the button it is dropped.
     */
    public boolean onPressToSpeakBtnTouch(View v, MotionEvent event, EaseVoiceRecorderCallback callback) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                voiceFile = startRecording();
                hintView.setText(R.string.ease_slide_up_to_cancel);
                setVisibility(voiceFile != null ? VISIBLE : INVISIBLE);
                callback.onVoiceRecordStart(voiceFile != null);
                return true;
            case MotionEvent.ACTION_MOVE:
                hintView.setText(event.getY() < 0 ? R.string.ease_release_to_cancel : R.string.ease_slide_up_to_cancel);
                return true;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                setVisibility(INVISIBLE);
                int seconds = (int) ((event.getEventTime() - event.getDownTime()) / 1000);
                if (voiceFile != null && event.getY() >= 0 && seconds >= 1) {
                    callback.onVoiceRecordComplete(voiceFile.getAbsolutePath(), seconds, true);
                } else if (voiceFile != null) {
                    voiceFile.delete();
                    if (event.getY() >= 0) {
                        Toast.makeText(getContext(), R.string.ease_recording_too_short, Toast.LENGTH_SHORT).show();
                    }
                }
                voiceFile = null;
                return true;
            default:
                v.setPressed(false);
                setVisibility(INVISIBLE);
                if (voiceFile != null) {
                    voiceFile.delete();
                    voiceFile = null;
                }
                return false;
        }
    }

    private File startRecording() {
        File dir = new File(getContext().getFilesDir(), "voice");
        dir.mkdirs();
        File file = new File(dir, EMClient.getInstance().getCurrentUser() + System.currentTimeMillis() + ".amr");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only an AMR header goes into the file and no microphone audio is captured, unlike
            // EaseUI's own recorder, which records the voice through Android's MediaRecorder.
            out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
