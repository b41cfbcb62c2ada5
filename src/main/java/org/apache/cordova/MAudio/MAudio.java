/*
 * Implements a Cordova plugin that records microphone audio to a raw PCM file while feeding the
 * same samples to an MP3 encoder, plays PCM files back through AudioTrack, uploads the matching
 * MP3 and sends a PCM file to a speech recognizer for text. execute dispatches each action by
 * name; blocking work runs on Cordova's thread pool and reports through the caller's
 * CallbackContext. Recording is driven by the shared isRecording flag, which startRecord sets and
 * stopRecord clears to end the read loop. Playback keeps one AudioTrack per localId in
 * audioTrackMap, and audioParam holds the rate and format picked at record start, which playback
 * reuses.
 */
package org.apache.cordova.MAudio;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.czt.mp3recorder.DataEncodeThread;
import com.czt.mp3recorder.util.LameUtil;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.zalrevio.common.util.Constants;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.common.util.PermissionUtil;
import com.zalrevio.mobileplatform.voice.util.XunFeiUtil;
import com.zalrevio.util.FileUtil;
import com.zalrevio.weizhushou.R;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.MFile.MFile;
import org.apache.cordova.PluginResult;
import org.apache.cordova.YzsCamera.CameraLauncher;
import org.apache.cordova.YzsCamera.FileUploadUtil;
import org.apache.cordova.yzs.PluginExceptionUtil;
import org.apache.cordova.yzs.PluginUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MAudio extends CordovaPlugin{
    private static final String TAG = "MAudio";
    /**
     * Frames between record position notifications to the encode thread: 160 frames is every 10 ms
     * at 16000 Hz and every 20 ms at 8000 Hz.
     */
    private static final int FRAME_COUNT = 160;
    /**
     * Quality setting passed to LameUtil.init together with the bit rate below.
     */
    private static final int DEFAULT_LAME_MP3_QUALITY = 4;
    private static final int DEFAULT_LAME_MP3_BIT_RATE = 128; //kb
    private static final int DEFAULT_IN_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private final int DEFAULT_OUT_CHANNEL = AudioFormat.CHANNEL_OUT_MONO;

    /**
     * Written by stopRecord on the calling thread and read by the recording loop on a pool thread,
     * so it is volatile for the loop to see the change.
     */
    private volatile boolean isRecording = false;
    /**
     * Set by startRecord to the file being written and read then cleared by stopRecord to build
     * the returned localId; empty when no recording has started.
     */
    private String pcmPath = "";
    /**
     * Maps each localId to the AudioTrack playing it; created in initialize and locked on the map
     * itself for updates from the playback threads and stopTrack.
     */
    private HashMap<String, AudioTrack> audioTrackMap;
    /**
     * Set by onVoicePlayEnd; only the most recent registration receives play-end events.
     */
    private CallbackContext playEndCallback;
    /**
     * Shared by recording and playback: initAudioTrack reads the rate and format that the last
     * AudioParam.init left, or the constructor defaults.
     */
    private AudioParam audioParam;
    private AudioManager audioManager;
    /**
     * Tracks stopped by stopVoice or a repeated playVoice; each is consumed by its own playback
     * when it finishes.
     */
    private final Set<AudioTrack> interruptedTracks = Collections.synchronizedSet(new HashSet<AudioTrack>());
    /**
     * Last sensor reading handled by onSensorChanged, used to skip repeats.
     */
    private float lastDistance = 0;
    /**
     * Fixed path whose localId stopRecord returns in TESTIN user mode; built in initialize from
     * the storage root.
     */
    private static String TESTIN_PCM_PATH = "";


    /**
     * audioParam exists before initialize, with a buffer size of ERROR_BAD_VALUE until init finds
     * a working configuration.
     */
    public MAudio() {
        audioParam = new AudioParam();
    }

    @Override
    public void initialize(final CordovaInterface cordova, CordovaWebView webView) {
        // The base call must run first so cordova is set for the getActivity calls that follow.
        super.initialize(cordova, webView);
        audioTrackMap = new HashMap<>();
        audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);

        // Needs the activity for the storage root, so it is built here and not in the static
        // initializer.
        TESTIN_PCM_PATH = FileUtil.getStoragePath(cordova.getActivity()) + "/testin/res/1512460497134.pcm";
        XunFeiUtil.getInstance();
        // Sets up the speech recognizer helper once, before any translateVoice call changes its
        // parameters.
        XunFeiUtil.setDefaultParam();  //设置讯飞默认的参数
    }


    /**
     * Removes and releases the track of localId; an unknown localId does nothing. A track that is
     * still playing is stopped first and marked interrupted, so its own playback sends no play-end
     * event.
     */
    private void stopTrack(String localId) {
        // Locking the map makes the remove, stop and release one step against playPcm's own
        // removal and against a concurrent playVoice for the same localId.
        synchronized (audioTrackMap) {
            AudioTrack audioTrack = audioTrackMap.remove(localId);
            if (audioTrack != null) {
                // A state of 1 is STATE_INITIALIZED and a play state of 3 is PLAYSTATE_PLAYING.
                if (audioTrack.getState() == 1 && audioTrack.getPlayState() == 3) {
                    interruptedTracks.add(audioTrack);
                    audioTrack.stop();
                }
                // Released even when not playing, so the track cannot be reused after it leaves
                // the map.
                audioTrack.release();
            }
        }
    }

    /**
     * Check and set under one lock so two overlapping startRecord calls cannot both enter the
     * recording loop; the loser gets the plugin_recording_no_retry error.
     */
    private synchronized boolean tryStartRecording() {
        if (isRecording) {
            return false;
        }
        isRecording = true;
        return true;
    }

    /**
     * Returns true for each handled action, usually before the work finishes; any other action
     * returns false, which Cordova reports to JavaScript as an invalid action.
     */
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
        if (action.equalsIgnoreCase("startRecord")) {
            // The permission request is made from the UI thread, and the granted branch moves to
            // the thread pool because the recording loop blocks until stopRecord clears
            // isRecording.
            cordova.getActivity().runOnUiThread(() -> {
                FragmentActivity activity = (FragmentActivity) cordova.getActivity();
                RxPermissions rxPermissions = new RxPermissions(activity);
                rxPermissions.request(Manifest.permission.RECORD_AUDIO)
                        .subscribe(hasPermission -> cordova.getThreadPool().execute(() -> {
                            if (hasPermission) {
                                // Probes the hardware before the busy check, so the buffer size
                                // test below sees this call's result.
                                audioParam.init();
                                try {
                                    if (tryStartRecording()) {
                                        long timestamp = System.currentTimeMillis();
                                        // Both files share one timestamp and directory, so the MP3
                                        // path is the PCM path with its extension changed, which
                                        // uploadVoice depends on.
                                        pcmPath = FileUtil.getStoragePath(cordova.getActivity()) + "/msc/" + timestamp + ".pcm";
                                        String mp3Path = FileUtil.getStoragePath(cordova.getActivity()) + "/msc/" + timestamp + ".mp3";
                                        // ERROR_BAD_VALUE here means AudioParam.init found no
                                        // working rate and format; the flag is reset so a later
                                        // startRecord can try again.
                                        if (audioParam.audioBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                                            if (callbackContext != null) {
                                                callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_create_audio_fail)));
                                            }
                                            isRecording = false;
                                            return;
                                        }
                                        /**
                                         * Creates a new LameMp3 streamer with the specified input parameters and defaults
                                         */
                                        LameUtil.init(audioParam.sampleRate, 1, audioParam.sampleRate, DEFAULT_LAME_MP3_BIT_RATE, DEFAULT_LAME_MP3_QUALITY);
                                        // Opens the microphone with the rate, mono channel, format
                                        // and buffer size chosen by AudioParam.init.
                                        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                                audioParam.sampleRate, DEFAULT_IN_CHANNEL, audioParam.audioFormat, audioParam.audioBufferSize);
                                        File mp3File = new File(mp3Path);
                                        File parentFile = mp3File.getParentFile();
                                        // Creating the msc directory for the MP3 also covers the
                                        // PCM file, which sits in the same directory.
                                        if (parentFile != null && !parentFile.exists()) {
                                            parentFile.mkdirs();
                                        }
                                        // The encode thread is started before it is registered as
                                        // the position listener, since its handler must exist for
                                        // the notifications.
                                        DataEncodeThread dataEncodeThread = new DataEncodeThread(mp3File, audioParam.audioBufferSize);
                                        dataEncodeThread.start();
                                        audioRecord.setRecordPositionUpdateListener(dataEncodeThread, dataEncodeThread.getHandler());
                                        audioRecord.setPositionNotificationPeriod(FRAME_COUNT);
                                        // Recording starts before the success callback, so the
                                        // caller hears back only once capture is running.
                                        audioRecord.startRecording();
                                        // Success is reported here, before any data is written;
                                        // the caller ends the recording later with stopRecord,
                                        // which returns the localId.
                                        if (callbackContext != null) {
                                            callbackContext.success(PluginUtils.jsonObectWithCodeAndMessage(0, cordova.getActivity().getString(R.string.plugin_start_record)));
                                        }
                                        FileOutputStream os = null;
                                        BufferedOutputStream bos = null;
                                        DataOutputStream dos = null;
                                        try {
                                            os = new FileOutputStream(new File(pcmPath));
                                            bos = new BufferedOutputStream(os);
                                            dos = new DataOutputStream(bos);
                                            // Sized in shorts to audioBufferSize, the value
                                            // AudioParam.init got from getMinBufferSize, and each
                                            // read asks for up to that many samples.
                                            short[] buffer = new short[audioParam.audioBufferSize];
                                            int bufferReadResult;
                                            // Runs until stopRecord sets isRecording to false;
                                            // each pass reads one buffer and hands it to both the
                                            // encoder and the PCM file.
                                            while (isRecording) {
                                                bufferReadResult = audioRecord.read(buffer, 0, audioParam.audioBufferSize);
                                                // A read of zero or a negative error code queues
                                                // nothing, and the write loop below then writes
                                                // nothing, so the loop just tries again.
                                                if (bufferReadResult > 0) {
                                                    // 在这里使用pcm数据，一般需要转义成mp3文件
                                                    dataEncodeThread.addTask(buffer, bufferReadResult);
                                                }
                                                // pcm数据
                                                for (int i = 0; i < bufferReadResult; i++) {
                                                    // DataOutputStream writes big-endian, so reversing
                                                    // each sample stores the file as little-endian
                                                    // 16-bit PCM, the order AudioTrack plays back in
                                                    // playPcm.
                                                    dos.writeShort(Short.reverseBytes(buffer[i]));
                                                }
                                            }
                                        } finally {
                                            // Runs on normal exit and on an exception: the
                                            // microphone is freed, the encode thread is told to
                                            // stop, and the streams are closed from outermost to
                                            // innermost.
                                            audioRecord.stop();
                                            audioRecord.release();
                                            dataEncodeThread.sendStopMessage();
                                            if (dos != null) {
                                                dos.close();
                                            }
                                            if (bos != null) {
                                                bos.close();
                                            }
                                            if (os != null) {
                                                os.close();
                                            }
                                        }
                                    } else {
                                        if (callbackContext != null) {
                                            callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_recording_no_retry)));
                                        }
                                    }
                                } catch (Exception e) {
                                    // Resetting the flag lets a later startRecord run after a
                                    // failure anywhere in setup or in the loop.
                                    isRecording = false;
                                    if (callbackContext != null) {
                                        callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, e.getMessage()));
                                    }
                                }
                            } else {
                                // Permission refusal shows a tip and reports code -2, which sets
                                // it apart from the -1 failures above.
                                PermissionUtil.showPermissionTip(cordova.getActivity(), com.zalrevio.common.R.string.p_record, true);
                                if (callbackContext != null) {
                                    callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-2,
                                            cordova.getActivity().getString(R.string.audio_permission)));
                                }
                            }
                        }));
            });
            return true;
        } else if (action.equalsIgnoreCase("stopRecord")) {
            try {
                // Clearing the flag only tells the recording loop to stop; the file is closed by
                // that loop's finally block on the pool thread, not here.
                if (isRecording) {
                    isRecording = false;
                    String localId = "";
                    // In TESTIN user mode the fixed test file's localId is returned in place of
                    // the one just recorded.
                    if (Constants.userMode == Constants.USER_MODE.TESTIN) {
                        localId = CameraLauncher.pathToLocalId(TESTIN_PCM_PATH);
                    } else {
                        if (!TextUtils.isEmpty(pcmPath))
                            localId = CameraLauncher.pathToLocalId(pcmPath);
                    }
                    // Cleared so a second stopRecord without a new recording returns no stale
                    // localId.
                    pcmPath = "";

                    if (callbackContext != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", 0);
                        jsonObject.put("message", "");
                        jsonObject.put("localId", localId);
                        callbackContext.success(jsonObject);
                    }
                } else {
                    if (callbackContext != null) {
                        // Stopping when nothing is recording still counts as success, with code 0
                        // and the plugin_no_record message.
                        callbackContext.success(PluginUtils.jsonObectWithCodeAndMessage(0, cordova.getActivity().getString(R.string.plugin_no_record)));
                    }
                }
            } catch (Exception e) {
                if (callbackContext != null) {
                    callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, e.getMessage()));
                }
            }
            return true;
        } else if (action.equalsIgnoreCase("playVoice")) {
            // Runs on the thread pool because playPcm blocks until the whole file has played or
            // the track is stopped.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = args.optJSONObject(0);
                        String localId = "";
                        if (jsonObject != null) {
                            localId = jsonObject.optString("localId", "");
                        }

                        // Stops any track already playing this localId so a repeated playVoice
                        // restarts it; the old playback, marked interrupted, sends no play-end
                        // event.
                        stopTrack(localId);

                        if (FileUtil.isFileExists(CameraLauncher.localIdToPath(localId))) {
                            // The track is put in the map before playing so stopVoice, pauseVoice
                            // and toggleVoiceMode can find it while playPcm runs.
                            AudioTrack track = initAudioTrack();
                            synchronized (audioTrackMap) {
                                audioTrackMap.put(localId, track);
                            }
                            // playVoice's own callback only ever gets errors; a finished playback
                            // is reported through the callback stored by onVoicePlayEnd.
                            playPcm(track, localId);
                            // A track stopped by someone else is recorded in interruptedTracks; its
                            // own playback removes it here and sends no play-end event, so a
                            // stopped playback is not reported as finished.
                            if (!interruptedTracks.remove(track)) {
                                if (playEndCallback != null) {
                                    FileUploadUtil.sendKeepCallBackPluginResult(playEndCallback, PluginResult.Status.OK, generatePlayEndObject(localId));
                                }
                            }
                        } else {
                            // A missing file is reported as code -1 with plugin_not_find_wav,
                            // while any exception in playback is reported as code -2.
                            if (callbackContext != null) {
                                callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_not_find_wav)));
                            }
                        }
                    } catch (Exception e) {
                        if (callbackContext != null) {
                            callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-2, cordova.getActivity().getString(R.string.plugin_play_fail) + ":" + e.getMessage()));
                        }
                    }
                }
            });


            return true;
        } else if (action.equalsIgnoreCase("onVoicePlayEnd")) {
            // No result is sent here, so the callback stays pending in Cordova and
            // generatePlayEndObject results are delivered to it later.
            playEndCallback = callbackContext;
            return true;
        } else if (action.equalsIgnoreCase("pauseVoice")) {
            // Pauses the playing track of the localId; an unknown or empty localId still returns success.
            try {
                JSONObject jsonObject = args.optJSONObject(0);
                String localId = "";
                if (jsonObject != null) {
                    localId = jsonObject.optString("localId", "");
                }

                AudioTrack audioTrack;
                // Only the lookup is locked; the state checks and pause run after the lock is
                // released.
                synchronized (audioTrackMap) {
                    audioTrack = audioTrackMap.get(localId);
                }
                if (audioTrack != null && audioTrack.getState() == 1 && audioTrack.getPlayState() == 3) {
                    audioTrack.pause();
                }

                if (callbackContext != null) {
                    callbackContext.success(PluginUtils.jsonObectWithCodeAndMessage(0, ""));
                }
            } catch (Exception e) {
                if (callbackContext != null) {
                    callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, e.getMessage()));
                }
            }
            return true;
        } else if (action.equalsIgnoreCase("stopVoice")) {
            try {
                JSONObject jsonObject = args.optJSONObject(0);
                String localId = "";
                if (jsonObject != null) {
                    localId = jsonObject.optString("localId", "");
                }

                // An unknown or empty localId makes stopTrack do nothing, and the call still
                // reports success.
                stopTrack(localId);

                if (callbackContext != null) {
                    callbackContext.success(PluginUtils.jsonObectWithCodeAndMessage(0, ""));
                }
            } catch (Exception e) {
                if (callbackContext != null) {
                    callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, e.getMessage()));
                }
            }

            return true;
        } else if (action.equalsIgnoreCase("uploadVoice")) {
            // Runs on the thread pool so the upload does not block execute.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = args.optJSONObject(0);
                        String localId = "";
                        String appCode = "";
                        // Interval defaults to 1000 when the argument object or its field is
                        // missing.
                        int interval = 1000;
                        if (jsonObject != null) {
                            localId = jsonObject.optString("localId", "");
                            appCode = jsonObject.optString("appCode", "");
                            interval = jsonObject.optInt("interval", 1000);
                        }

                        // Values below 1000 are raised to it, so an interval of 500 becomes 1000.
                        if (interval < 1000) {
                            interval = 1000;
                        }

                        String path = CameraLauncher.localIdToPath(localId);
                        // A recorded localId resolves to the PCM file, so its MP3 twin is
                        // uploaded; for example .../msc/1700.pcm becomes .../msc/1700.mp3, the
                        // file the encode thread wrote.
                        if (path.endsWith(".pcm"))
                            path = path.replace("pcm", "mp3");

                        // Checked after the swap, so the MP3 must exist even if the PCM does.
                        if (FileUtil.isFileExists(path)) {
                            CameraLauncher.uploadImageV2(cordova.getActivity(),
                                    MFile.UPLOAD_TYPE.FILE.value(),
                                    appCode, 0,
                                    true,
                                    path,
                                    true,
                                    interval,
                                    new FileUploadUtil.ResultCall() {
                                        @Override
                                        public void onProgress(JSONObject jsonObject) {
                                            // Progress calls pass true as the last argument and
                                            // the final success or failure calls pass false, so
                                            // only progress leaves the exchange open for more
                                            // results.
                                            PluginUtils.sendCallBack(callbackContext, PluginResult.Status.OK, jsonObject, true);
                                        }

                                        @Override
                                        public void onSuccess(JSONObject jsonObject) {
                                            PluginUtils.sendCallBack(callbackContext, PluginResult.Status.OK, jsonObject, false);
                                        }

                                        @Override
                                        public void onFailure(JSONObject jsonObject) {
                                            PluginUtils.sendCallBack(callbackContext, PluginResult.Status.ERROR, jsonObject, false);
                                        }
                                    });
                        } else {
                            if (callbackContext != null) {
                                callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_not_find_wav)));
                            }
                        }
                    } catch (Exception e) {
                        if (callbackContext != null) {
                            callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, e.getMessage()));
                        }
                    }
                }
            });

            return true;
        } else if (action.equalsIgnoreCase("translateVoice")) {
            // Runs on the thread pool because the whole file is read and written to the recognizer
            // here.
            cordova.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = args.optJSONObject(0);
                        String localId = "";
                        if (jsonObject != null) {
                            localId = jsonObject.optString("localId", "");
                        }

                        // Collects text across onResult calls until the last one arrives.
                        StringBuilder text = new StringBuilder();
                        String path = CameraLauncher.localIdToPath(localId);

                        if (FileUtil.isFileExists(path)) {
                            // Tells the recognizer the input is raw PCM written by the app and not
                            // from its own audio source.
                            XunFeiUtil.setParam("audio_format", "pcm");
                            XunFeiUtil.setParam("audio_source", "-1");
                            XunFeiUtil.setRecognizerListener(new RecognizerListener() {
                                @Override
                                public void onBeginOfSpeech() {

                                }

                                @Override
                                public void onEndOfSpeech() {

                                }

                                @Override
                                public void onResult(RecognizerResult recognizerResult, boolean isLast) {
                                    // Each partial result is appended in arrival order; the
                                    // success callback sends the joined text only when isLast is
                                    // true.
                                    text.append(XunFeiUtil.decodeResult(recognizerResult));
                                    if (isLast && callbackContext != null) {
                                        try {
                                            JSONObject object = new JSONObject();
                                            object.put("code", 0);
                                            object.put("message", "");
                                            object.put("text", text.toString());
                                            callbackContext.success(object);
                                        } catch (Exception e) {
                                        }
                                    }
                                }

                                @Override
                                public void onError(SpeechError speechError) {
                                    // A null error is logged and reported as code -1 with an empty
                                    // description.
                                    PluginExceptionUtil.pluginVoiceException(speechError == null ? -1 : speechError.getErrorCode(), speechError == null ? "" : speechError.getErrorDescription(), "语音转文字(插件)");
                                    if (callbackContext != null) {
                                        callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(speechError == null ? -1 : speechError.getErrorCode(), speechError == null ? "" : speechError.getErrorDescription()));
                                    }
                                }

                                @Override
                                public void onEvent(int i, int i1, int i2, Bundle bundle) {

                                }

                                @Override
                                public void onVolumeChanged(int i, byte[] bytes) {

                                }
                            });

                            // The whole file is loaded into memory and written to the recognizer
                            // in one call.
                            byte[] buffer = FileUtil.readFileWithFullPath(path);
                            LogUtil.i(TAG, "buffer length = " + buffer.length);
                            // Listening must start before writeAudio and stop after it so the
                            // recognizer treats the buffer as one complete utterance and then
                            // delivers results to the listener.
                            XunFeiUtil.startListening();
                            XunFeiUtil.getSpeechRecognizer().writeAudio(buffer, 0, buffer.length);
                            XunFeiUtil.stopListening();
                        } else {
                            if (callbackContext != null) {
                                callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, cordova.getActivity().getString(R.string.plugin_not_find_wav)));
                            }
                        }
                    } catch (Exception e) {
                        PluginExceptionUtil.pluginVoiceException(-1, e.toString(), "语音转文字(插件)");
                        if (callbackContext != null) {
                            callbackContext.error(PluginUtils.jsonObectWithCodeAndMessage(-1, e.getMessage()));
                        }
                    }
                }
            });

            return true;
        }
        return false;
    }

    /**
     * Builds the play-end result with code 0, an empty message and the localId, the same shape
     * stopRecord returns.
     */
    private JSONObject generatePlayEndObject(String localId) {
        JSONObject object = new JSONObject();
        try {
            object.put("code", 0);
            object.put("message", "");
            object.put("localId", localId);
        } catch (Exception e) {
        }
        return object;
    }

    private AudioTrack initAudioTrack() {
        // Uses the minimum buffer for mono output at the rate and format in audioParam, so
        // playback assumes the file matches those values.
        int bufferSize = AudioTrack.getMinBufferSize(audioParam.sampleRate, DEFAULT_OUT_CHANNEL, audioParam.audioFormat);
        // Stream mode lets playPcm feed the file in chunks with write rather than loading it all
        // first.
        return new AudioTrack(AudioManager.STREAM_MUSIC,
                audioParam.sampleRate, DEFAULT_OUT_CHANNEL, audioParam.audioFormat, bufferSize, AudioTrack.MODE_STREAM);
    }

    /**
     * Blocks the calling thread until the file is fully written, the track stops playing, or the
     * file cannot be opened.
     */
    private void playPcm(AudioTrack audioTrack, String localId) throws IOException {
        if (audioTrack == null) {
            return;
        }

        File file = new File(CameraLauncher.localIdToPath(localId));
        // Reads 512 KiB, 524288 bytes, per chunk.
        byte[] buffer = new byte[1024 * 512];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fis == null) {
            return;
        }
        int readCount = 0;
        // The file length bounds the loop; a 1 MiB file takes two full chunks.
        int totalCount = (int) file.length();
        // play is called before writing so the loop's PLAYSTATE_PLAYING test passes on the first
        // pass.
        audioTrack.play();
        // Ends when all bytes are read, at end of file, or when the track leaves the playing
        // state, as when stopTrack stops it from another thread.
        while (readCount < totalCount && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            int size = fis.read(buffer, 0, buffer.length);
            if (size == -1) {
                break;
            }
            audioTrack.write(buffer, 0, size);
            readCount += size;
        }

        fis.close();
        // Stopped only if still playing, so a track already stopped by stopTrack is not stopped
        // twice.
        if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.stop();
        }

        synchronized (audioTrackMap) {
            // Removes the entry only if it still holds this track, so a newer track that playVoice
            // stored under the same localId stays in the map.
            if (audioTrackMap.get(localId) == audioTrack) {
                audioTrackMap.remove(localId);
            }
        }
        // Called even when stopTrack already released the track.
        audioTrack.release();
    }

    /**
     * Reads values[0] of the event as a distance and switches output between speaker and earpiece;
     * a null sensor is ignored.
     */
    public void onSensorChanged(Sensor sensor, SensorEvent event) {
        if (sensor == null){
            return;
        }

        float[] its = event.values;
        float distance = its[0];
        // Readings within 0.000001 of the last one are ignored, so an unchanged value does not
        // toggle the audio mode again.
        if ((Math.abs(distance - lastDistance) < 0.000001)){
            return;
        }else{
            lastDistance = distance;
        }

        // 通过距离来切换听筒/扬声器
        boolean farFromEar = false;
        // A reading equal to the sensor's maximum range sets farFromEar, which toggleVoiceMode
        // maps to the speaker; any other reading selects the earpiece.
        if (Math.abs(distance - sensor.getMaximumRange()) < 0.000001) {
            farFromEar = true;
        }
        toggleVoiceMode(farFromEar);
    }

    private void toggleVoiceMode(boolean farFromEar){
        // Acts only while at least one track is in audioTrackMap, so readings outside playVoice
        // playback leave the audio mode as it is.
        if (audioManager != null && audioTrackMap != null && audioTrackMap.size() >= 1){
            if (farFromEar){
                // Speaker: normal mode with the speakerphone on.
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
            }else{
                // Earpiece: speakerphone off, then communication mode.
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        }
    }

    /**
     * Holds the recording rate, format and buffer size picked by init; the fields are public
     * because recording and playback read them directly.
     */
    public static class AudioParam{
        public int sampleRate;
        public int audioFormat;
        public int audioBufferSize;

        /**
         * Tried in this order, so 16000 Hz is preferred over 8000 Hz.
         */
        private final int[] sampleRates = {16000, 8000};
        private final short[] audioFormats = {AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT};

        /**
         * Defaults give 16000 Hz 16-bit for playback, but the ERROR_BAD_VALUE buffer size makes
         * startRecord fail until init finds a working configuration.
         */
        public AudioParam(){
            sampleRate = 16000;
            audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            audioBufferSize = AudioRecord.ERROR_BAD_VALUE;
        }

        /**
         * Tries each rate with each format, 16000/16-bit, 16000/8-bit, 8000/16-bit, 8000/8-bit,
         * and keeps the first whose buffer size is valid and whose AudioRecord initializes; if
         * none does, the previous values stay.
         */
        public void init(){
            for (int i = 0; i < sampleRates.length; i++){
                int _sampleRate = sampleRates[i];
                for (int j = 0; j < audioFormats.length; j++){
                    short _audioFormat = audioFormats[j];
                    try{
                        LogUtil.i("MAudio", "Attempting rate " + _sampleRate + "Hz, bits: " + _audioFormat);
                        // A result of ERROR_BAD_VALUE means the pair is not supported, so no
                        // AudioRecord is built for it.
                        int _audioBufferSize = AudioRecord.getMinBufferSize(_sampleRate, DEFAULT_IN_CHANNEL, _audioFormat);
                        if (_audioBufferSize != AudioRecord.ERROR_BAD_VALUE){
                            // A test recorder, released at once after its state is read, so it
                            // never holds the microphone.
                            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, _sampleRate, DEFAULT_IN_CHANNEL, _audioFormat, _audioBufferSize);
                            int state = record.getState();
                            record.release();
                            if (state == AudioRecord.STATE_INITIALIZED) {
                                LogUtil.i("MAudio", "Matched rate " + _sampleRate + "Hz, bits: " + _audioFormat + " , bufferSize: " + _audioBufferSize);
                                sampleRate = _sampleRate;
                                audioFormat = _audioFormat;
                                audioBufferSize = _audioBufferSize;
                                return;
                            }
                        }
                    }catch (Exception e){
                        // An exception, such as from a refused microphone, only skips this pair
                        // and the loop moves on to the next.
                        LogUtil.i("MAudio", "Exception, keep trying. e = " + e.toString());
                    }
                }
            }
        }
    }

}
