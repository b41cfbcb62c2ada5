/*
 * Detects shakes from accelerometer readings and reports them through a Cordova callback and, if
 * one is set, a ResultCallBack. One of the init methods stores the activity and settings,
 * startWatchShake registers this object as a sensor listener, and clearWatchShake unregisters it.
 * onSensorChanged looks at a reading at most every 150 ms and reports a shake when any axis passes
 * the threshold, no more often than callbackDelay allows. The sensor manager, accelerometer and
 * vibrator are fetched on first start and reused by later starts.
 */
package org.apache.cordova.MShake;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;

import com.zalrevio.mobileplatform.activity.SoftBaseActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class ShakeHelper implements SensorEventListener {
	private Activity activity;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private Vibrator vibrator;
	private CallbackContext callbackContext;

	/**
	 * 摇一摇 回调
	 */
	public interface ResultCallBack {
		void shake();
	}

	/**
	 * 灵敏度阀值，暂定
	 */
	private static final int SENSITIVITY = 19;

	/**
	 * 每次检测的时间间隔
	 */
	public static final int FREQUENCY = 150;

	/**
	 * 回调时间间隔(ms)
	 */
	public static final int CALL_BACK_DELAY = 3 * 1000;

	/**
	 * 回调时间间隔
	 */
	private int callbackDelay = CALL_BACK_DELAY;

	/**
	 * 是否震动提示
	 */
	private boolean vibrating = true;

	/**
	 * 记录上次传感器变化的时间
	 */
	private long lastSensorChangeTime = 0;

	/**
	 * 记录上次回调时间
	 */
	private long lastSendCallBackTime;

	/**
	 * 回调
	 */
	private ResultCallBack resultCallBack;

	public ShakeHelper() {
	}

	/**
	 * Variant for native callers: it leaves callbackContext and callbackDelay as they were and
	 * sets the ResultCallBack run on each accepted shake.
	 */
	public void init(Activity activity, boolean vibrating, ResultCallBack resultCallBack) {
		this.activity = activity;
		this.vibrating = vibrating;
		this.resultCallBack = resultCallBack;
	}

	/**
	 * Variant used by MShake, which has already raised the delay to at least 3000 ms.
	 */
	public void init(Activity activity, CallbackContext callbackContext, int callbackDelay, boolean vibrating) {
		initData(activity, callbackContext, callbackDelay, vibrating);
	}

	private void initData(Activity activity, CallbackContext callbackContext, int callbackDelay, boolean vibrating) {
		this.activity = activity;
		this.callbackContext = callbackContext;
		this.callbackDelay = callbackDelay;
		this.vibrating = vibrating;
	}

	public void startWatchShake() {
		start();
	}

	private void start() {
		// Without an activity, start does nothing, so an init method must run before
		// startWatchShake.
		if (null != activity) {
			// 获得传感器管理器
			if (null == mSensorManager) {
				// 获得传感器管理器
				mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
			}

			// 获得加速度传感器
			if (null == mSensor) {
				mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			}

			if (null == vibrator) {
				vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			}

			// 注册传感器监听器
			mSensorManager.unregisterListener(ShakeHelper.this);
			// The unregister just before this keeps repeated starts from registering the same
			// listener twice.
			mSensorManager.registerListener(ShakeHelper.this, mSensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void clearWatchShake() {
		stop();
	}

	private void stop() {
		// 注销传感器监听器
		if (null != mSensorManager) {
			mSensorManager.unregisterListener(ShakeHelper.this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// 获得传感器类型
		int sensorType = event.sensor.getType();
		// values[0]:X轴，values[1]：Y轴，values[2]：Z轴
		float[] values = event.values;
		// Readings from any other sensor type are ignored.
		if (sensorType != Sensor.TYPE_ACCELEROMETER) {
			return;
		}
		long currentUpdateTime = System.currentTimeMillis();
		long timeInterval = currentUpdateTime - lastSensorChangeTime;
		// 每次检测时间间隔必须大于FREQUENCY
		if (timeInterval < FREQUENCY) {
			return;
		}
		// Updated only for readings that pass the 150 ms gate; for example, readings at 0, 100 and
		// 160 ms after the last accepted one are handled only at 160.
		lastSensorChangeTime = currentUpdateTime;
		float x = values[0];
		float y = values[1];
		// Subtracts gravity from the Z reading. With a threshold of 19, a Z of 30 gives 20.2 and
		// counts as a shake, while 25 gives 15.2 and does not.
		float z = values[2] - 9.8f;
		if ((Math.abs(x) > SENSITIVITY) || (Math.abs(y) > SENSITIVITY) || (Math.abs(z) > SENSITIVITY)) {
			try {
				// Throttles reports. With a 3000 ms delay, a shake 1000 ms after the last report
				// is ignored. lastSendCallBackTime starts at 0, so the first shake always passes.
				if ((currentUpdateTime - lastSendCallBackTime) >= callbackDelay) {
					if (null != resultCallBack) {
						resultCallBack.shake();
					}
					// The Cordova reply and the vibration happen only while the activity reports
					// itself visible, yet the timestamp below is updated either way, so a hidden
					// shake also starts the delay.
					if (null != activity && ((SoftBaseActivity) activity).isActivityVisible()) {
						// Code 1 marks a shake; keepCallback true lets further shakes reach the
						// same callback.
						sendSuccessCallBack(callbackContext, 1, "", true);
						if (vibrating && vibrator != null) {
							// 振动手机
							long[] pattern = { 100, 400, 100, 400 };
							// Android reads the pattern as alternating off and on times: wait 100,
							// vibrate 400, wait 100, vibrate 400 ms.
							vibrator.vibrate(pattern, -1); // -1表示不重复
						}
					}
					lastSendCallBackTime = currentUpdateTime;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Sends {"code","message"} as an OK result; keepCallback decides whether the page's callback
	 * stays open for later results. A null callback is ignored.
	 */
	public static void sendSuccessCallBack(final CallbackContext callbackContext, int code, String message, boolean keepCallback) throws Exception {
		if (null != callbackContext) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("code", code);
			jsonObject.put("message", message);
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
			pluginResult.setKeepCallback(keepCallback);
			callbackContext.sendPluginResult(pluginResult);
		}
	}
}
