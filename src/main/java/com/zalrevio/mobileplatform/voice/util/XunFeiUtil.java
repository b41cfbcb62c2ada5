/*
 * Wraps a single iFlytek SpeechRecognizer in a lazily created singleton reached through static
 * methods. The recognizer is built with the context from MySoftDataManager when the instance is
 * first made. Callers configure it with setDefaultParam or setParam, optionally install a
 * listener, then start and stop recording. Each RecognizerResult's JSON is turned into text with
 * decodeResult. The listener is the shared state: reset clears it, and the next
 * getRecognizerListener call falls back to a listener that does nothing.
 */
package com.zalrevio.mobileplatform.voice.util;

import android.os.Bundle;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.zalrevio.common.util.LogUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XunFeiUtil {
	
	// 设置默认语音识别的引擎
	private static String mEngineType = "cloud";
	/**
	 * Built on the first getInstance call and reused for every later call.
	 */
	private static XunFeiUtil instance;
	// 语音识别器
	private SpeechRecognizer speechRecognizer = SpeechRecognizer.createRecognizer(MySoftDataManager.getInstance().getContext(),new InitListener() {
        @Override
    	public void onInit(int errorCode) {
        	LogUtil.i(getClass(), "onInit:"+errorCode);
    	}
	});
	// 语音识别监听器
	private RecognizerListener recognizerListener;
	
	/**
	 * First clears all parameters by setting "params" to null, then reapplies the cloud engine and
	 * the speech-timeout values. The "json" result type is what parseIatResult expects.
	 */
	public static void setDefaultParam() {
		if (getInstance().speechRecognizer != null) {
			// 清空参数
			getInstance().speechRecognizer.setParameter("params",
					null);
			// 设置识别引擎
			getInstance().speechRecognizer.setParameter("engine_type",
					mEngineType);
			getInstance().speechRecognizer.setParameter("result_type", "json");
			getInstance().speechRecognizer.setParameter("vad_bos", "10000");
			getInstance().speechRecognizer.setParameter("vad_eos", "10000");
			getInstance().speechRecognizer.setParameter("asr_ptt", "1");
		}
	}
	
	public static void setParam(String key, String value) {
		// Unlike setDefaultParam, this does not check the recognizer for null.
		getSpeechRecognizer().setParameter(key, value);
	}
	
	public static XunFeiUtil getInstance() {
		// Locks on the class so that concurrent first calls still create only one instance.
		synchronized (XunFeiUtil.class) {
			if (instance == null) {
				instance = new XunFeiUtil();
			}
			return instance;
		}
	}
	
	public static SpeechRecognizer getSpeechRecognizer() {
		return getInstance().speechRecognizer;
	}
	
	public static RecognizerListener getRecognizerListener() {
		// Lazily installs the no-op listener when none has been set or after reset.
		if(getInstance().recognizerListener == null){
			getInstance().recognizerListener = defaultRecognizerListener();
		}
		return getInstance().recognizerListener;
	}
	
	public static void setRecognizerListener(RecognizerListener recognizerListener) {
		getInstance().recognizerListener = recognizerListener;
	}
	
	private static RecognizerListener defaultRecognizerListener(){
		return new RecognizerListener(){
			@Override
			public void onBeginOfSpeech() {}

			@Override
			public void onEndOfSpeech() {}

			@Override
			public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {}

			@Override
			public void onError(SpeechError error) {}

			@Override
			public void onResult(RecognizerResult results, boolean isLast) {}

			@Override
			public void onVolumeChanged(int volume, byte[] data) {}
			
		};
	}
	
	/**
	 * 开始语音识别
	 */
	public static void startListening(){
		// The guard stops a second call from restarting a session that is already recording.
		if(!isListening()){
			getSpeechRecognizer().startListening(getRecognizerListener());
		}
	}
	
	/**
	 * 停止语音识别
	 */
	public static void stopListening(){
		if(isListening()){
			getSpeechRecognizer().stopListening();
		}
	}
	
	/**
	 * 是否正在语音识别
	 */
	public static boolean isListening(){
		return getSpeechRecognizer().isListening();
	}
	
	public static String decodeResult(RecognizerResult results){
		String text = "";
		// A null result gives an empty string.
		if (null != results) {
			text = parseIatResult(results.getResultString());
        }
		return text;
	}
	
	/**
	 * 解析语音识别结果
	 */
	private static String parseIatResult(String json) {
		// Expects an object with a "ws" array whose entries each hold a "cw" array; only the first
		// candidate's "w" is kept. For example, ws [{cw:[{w:"打"}]},{cw:[{w:"电话"}]}] gives "打电话".
		// On malformed JSON the stack trace is printed and the text built so far is returned.
		StringBuffer ret = new StringBuffer();
		try {
			JSONTokener tokener = new JSONTokener(json);
			JSONObject joResult = new JSONObject(tokener);
			JSONArray words = joResult.getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray items = words.getJSONObject(i)
						.getJSONArray("cw");
				JSONObject obj = items.getJSONObject(0);
				ret.append(obj.getString("w"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret.toString();
	}
	
	public static void reset() {
		// The next getRecognizerListener call then recreates the default listener.
		getInstance().recognizerListener = null;
	}
	
}
