/*
 * A push-to-talk voice capture screen. Pressing the record button asks for microphone permission
 * and starts a cloud speech recognizer, and releasing it stops the recognizer. Decoded text pieces
 * build up in a shared builder until the final result arrives, then changeUI reports the text to
 * analytics and either opens VSResultActivity with it or returns to the ready layout. toggleLayout
 * switches between three layout states named by Status, and a one-thread scheduler rotates example
 * tips every second while the listening layout is visible. onDestroy stops and destroys the
 * recognizer and shuts the scheduler down.
 */
package com.zalrevio.mobileplatform.voice.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechRecognizer
import com.zalrevio.common.util.Constants
import com.zalrevio.common.util.LogUtil
import com.zalrevio.common.util.PermissionUtil
import com.zalrevio.mobileplatform.MySoftDataManager
import com.zalrevio.mobileplatform.activity.SoftBaseActivity
import com.zalrevio.mobileplatform.analysis.AnalysisUtil
import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.mobileplatform.voice.util.XunFeiUtil
import com.zalrevio.speechrecognitionview.RecognitionProgressView
import com.zalrevio.speechrecognitionview.RmsAnimator
import com.zalrevio.util.FileUtil
import com.zalrevio.weizhushou.R
import com.tbruyelle.rxpermissions2.RxPermissions
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class VoiceListenActivity : SoftBaseActivity() {

    override fun getStatusBarView(): View {
        return findViewById<View>(R.id.statusBar)
    }

    /**
     * Stays null if createRecognizer returns null, in which case startListening, stopListening and
     * destroyResource do nothing.
     */
    private var speechRecognizer: SpeechRecognizer? = null

    /**
     * Passed to the recognizer as its engine_type parameter.
     */
    private val mEngineType = "cloud"
    //语音听写事件回调

    private var recognizerListener: RecognizerListener? = null

    /**
     * Position in tips shown by the scheduled runnable; with five tips it cycles 0,1,2,3,4,0 and
     * advances only while the listening layout is visible.
     */
    private var tipIndex: Int = 0
    /**
     * Collects result pieces across onResult calls; it is cleared at each onBeginOfSpeech and read
     * by changeUI as the final keyword.
     */
    internal val stringBuilder = StringBuilder()
    private lateinit var heights: IntArray//波的高度
    private lateinit var tips: Array<String>
    private lateinit var colors: IntArray//波的颜色

    /**
     * Order matters: initData must fill the lateinit heights, colors and tips before initView
     * reads them, or initView throws.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_voice_listen)
        initData()
        initSpeechRecognizer()
        initView()
    }

    private fun initData() {
        // The safe call makes this a no-op when the shared search contact list is null.
        MySoftDataManager.getInstance().systemContactsForSearch?.clear()
        heights = intArrayOf(60, 45, 48, 60, 76, 80, 65, 60, 55, 48, 60)
        colors = intArrayOf(ThemeUtils.sPrimaryColor)
        tips = arrayOf(
                resources.getString(R.string.search_voice_listen_tip1),
                resources.getString(R.string.search_voice_listen_tip2),
                resources.getString(R.string.search_voice_listen_tip3),
                resources.getString(R.string.search_voice_listen_tip4),
                resources.getString(R.string.search_voice_listen_tip5))
    }

    private fun initSpeechRecognizer() {
        recognizerListener = object : RecognizerListener {

            override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {

            }

            override fun onBeginOfSpeech() {
                LogUtil.i(javaClass, "onBeginOfSpeech...")
                // Clears text from an earlier utterance so a new session does not append to it.
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.delete(0, stringBuilder.length)
                }
            }

            override fun onEndOfSpeech() {
                LogUtil.i(javaClass, "onEndOfSpeech...")
            }

            // Results can arrive in several pieces, so changeUI runs only on the last one and sees
            // the pieces joined in arrival order.
            override fun onResult(recognizerResult: RecognizerResult, isLast: Boolean) {
                stringBuilder.append(XunFeiUtil.decodeResult(recognizerResult))
                if (isLast) {
                    LogUtil.i(javaClass, "onLastResult..." + stringBuilder.toString())
                    changeUI()
                }
            }

            // The first callback only switches the view to RMS interpolation, and later ones feed
            // it a level of volume/2 minus 4 with integer division first, so volume 21 gives 10 -
            // 4 = 6.0 and volume 0 gives -4.0.
            override fun onVolumeChanged(volume: Int, data: ByteArray) {
                LogUtil.i(javaClass, "onVolumeChanged... volume:$volume")
                runOnUiThread {
                    if (!(findViewById<RecognitionProgressView>(R.id.rec_progress_ani).animator is RmsAnimator))
                        findViewById<RecognitionProgressView>(R.id.rec_progress_ani)
                            .startRmsInterpolation()
                    else {
                        (findViewById<RecognitionProgressView>(R.id.rec_progress_ani).animator as RmsAnimator).onRmsChanged(

                                (volume / 2).toFloat() - 4
                        )
                    }
                }
            }

            // Error 20006 goes to showNoAudioPrompt. Any other error, or a null one, goes to
            // changeUI with whatever text was collected, which returns to the ready layout if that
            // text is empty.
            override fun onError(error: SpeechError?) {
                LogUtil.i(javaClass, "errorCode:" + error?.errorCode + " message:" + error?.errorDescription)
                if (error != null && error.errorCode == 20006) {
                    showNoAudioPrompt(this@VoiceListenActivity)
                } else {
                    changeUI()
                }
            }
        }

        // The init callback only logs its status code and does not gate later calls.
        speechRecognizer = SpeechRecognizer.createRecognizer(this@VoiceListenActivity, object : InitListener {
            override fun onInit(i: Int) {
                LogUtil.i(javaClass, "onInit:$i")
            }
        })
        if (speechRecognizer != null) {
            speechRecognizer!!.setParameter("params", null)
            speechRecognizer!!.setParameter("engine_type", mEngineType)
            speechRecognizer!!.setParameter("result_type", "json")
            speechRecognizer!!.setParameter("vad_bos", "20000")
            speechRecognizer!!.setParameter("vad_eos", "5000")
            speechRecognizer!!.setParameter("asr_ptt", "0")
            speechRecognizer!!.setParameter("audio_format", "wav")
            // Recorded audio is written as iat.wav under the msc folder of the storage path from
            // the app-wide context.
            speechRecognizer!!.setParameter("asr_audio_path", FileUtil.getStoragePath(MySoftDataManager.getInstance().context) + "/msc/iat.wav")
        }
    }

    private fun initView() {
        setHeadViewVisibility(View.GONE)
        findViewById<TextView>(R.id.voiceRecognitionTip).setTextColor(ThemeUtils.sPrimaryColor)
        findViewById<TextView>(R.id.voiceListeningTip).setTextColor(ThemeUtils.sPrimaryColor)
        findViewById<TextView>(R.id.touchSpeakTip).setTextColor(ThemeUtils.sPrimaryColor)
        findViewById<ImageView>(R.id.touchSpeak).background = ThemeUtils.getInstance().getSvgDrawable(R.drawable.ic_svg_record)
        findViewById<ImageView>(R.id.label8).background = ThemeUtils.getInstance().tintDrawable(getDrawable(R.drawable.voice_search_triangle))
        findViewById<ImageView>(R.id.close).setOnClickListener { finish() }
        findViewById<RecognitionProgressView>(R.id.rec_progress_ani).setColors(colors)
        findViewById<RecognitionProgressView>(R.id.rec_progress_ani).setBarMaxHeightsInDp(heights)
        // Returning true consumes every event so this view also receives ACTION_UP. Actions other
        // than down and up, such as move or cancel, change nothing.
        findViewById<ImageView>(R.id.touchSpeak).setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    toggleLayout(VoiceListenActivity.Status.LISTEN)
                    startListening()
                }
                // If the recognizer never started, for example because permission was denied or
                // the user released before it was granted, the animation stops and the screen goes
                // back to ready instead of waiting for a result.
                MotionEvent.ACTION_UP ->
                    if (speechRecognizer != null && speechRecognizer!!.isListening) {
                        stopListening()
                        toggleLayout(VoiceListenActivity.Status.RECOGNITION)
                    } else {
                        findViewById<RecognitionProgressView>(R.id.rec_progress_ani).stop()
                        toggleLayout(VoiceListenActivity.Status.READY)
                    }
            }
            true
        }

        // trySay is set after toggleLayout, so the first screen shows the try prompt while later
        // returns to ready show the not-heard text.
        toggleLayout(VoiceListenActivity.Status.READY)
        findViewById<TextView>(R.id.trySay).setText(R.string.search_voice_try)
        // The runnable posts its work to the UI thread, so tipIndex and the views are only touched
        // on the main thread; it first runs immediately and then every second.
        threadPool = Executors.newScheduledThreadPool(1)
        val runnable = Runnable {
            runOnUiThread {
                if (findViewById<FrameLayout>(R.id.listeningLayout).visibility == View.VISIBLE) {
                    // The range check keeps a stale index from reading past the end of tips.
                    if (tipIndex in 0..(tips.size - 1)) {
                        findViewById<TextView>(R.id.tip).text = getString(R.string.search_try) + "\"" + tips[tipIndex] + "\""
                    }
                    if (tipIndex >= (tips.size - 1)) {
                        tipIndex = 0
                    } else {
                        tipIndex++
                    }
                }
            }
        }
        if (threadPool != null) {
            threadPool!!.scheduleAtFixedRate(runnable, 0, 1, TimeUnit.SECONDS)
        }
    }

    /**
     * Guarded by isListening, so repeated calls, including the one from destroyResource, do
     * nothing once stopped.
     */
    private fun stopListening() {
        if (speechRecognizer != null && speechRecognizer!!.isListening) {
            LogUtil.i(this@VoiceListenActivity.javaClass, "stopListening...")
            speechRecognizer?.stopListening()
            findViewById<RecognitionProgressView>(R.id.rec_progress_ani).stop()
        }
    }

    /**
     * The permission result arrives through a subscription, so recognition and the animation start
     * only after the grant and not when this method returns.
     */
    private fun startListening() {
        if (recognizerListener != null && speechRecognizer != null && !speechRecognizer!!.isListening) {
            RxPermissions(this@VoiceListenActivity)
                    .request(Manifest.permission.RECORD_AUDIO)
                    .subscribe { aBoolean ->
                        if (aBoolean) {
                            LogUtil.i(this@VoiceListenActivity.javaClass, "startListening...")
                            speechRecognizer?.startListening(recognizerListener)
                            findViewById<RecognitionProgressView>(R.id.rec_progress_ani).play()
                        } else {
                            PermissionUtil.showPermissionTip(this@VoiceListenActivity, com.zalrevio.common.R.string.p_record, true)
                        }
                    }
        }
    }

    /**
     * READY shows the fail layout and tools, LISTEN shows the listening layout, and RECOGNITION
     * hides the tools, which include the record button prompt, while the result is awaited.
     */
    private fun toggleLayout(status: VoiceListenActivity.Status) {
        when (status) {
            VoiceListenActivity.Status.READY -> {
                findViewById<FrameLayout>(R.id.listeningLayout).visibility = View.GONE
                findViewById<FrameLayout>(R.id.recognitionLayout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.listenFailLayout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.toolsLayout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.trySay).setText(R.string.search_voice_not_heard)
                findViewById<TextView>(R.id.touchSpeakTip).setText(R.string.search_voice_click_speak)
            }
            VoiceListenActivity.Status.LISTEN -> {
                findViewById<FrameLayout>(R.id.listeningLayout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.listenFailLayout).visibility = View.GONE
                findViewById<FrameLayout>(R.id.recognitionLayout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.toolsLayout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.touchSpeakTip).setText(R.string.search_voice_release_end)

            }
            VoiceListenActivity.Status.RECOGNITION -> {
                findViewById<FrameLayout>(R.id.listeningLayout).visibility = View.GONE
                findViewById<FrameLayout>(R.id.recognitionLayout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.listenFailLayout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.toolsLayout).visibility = View.GONE
            }
        }
    }

    private var keyWord: String = ""

    /**
     * Analytics errors are swallowed so that a failed event does not block navigation. An empty
     * keyword returns to ready, except in TESTIN user mode, where a fixed sample keyword is
     * substituted and the result screen opens anyway.
     */
    internal fun changeUI() {
        keyWord = stringBuilder.toString()
        try {
            val jsonObject = JSONObject()
            jsonObject.put("value", keyWord)
            AnalysisUtil.eventTriggered("20000_00_07", AnalysisUtil.EventType.EVENT_TYPE_COUNT, jsonObject)
        } catch (e: Exception) {
        }
        findViewById<RecognitionProgressView>(R.id.rec_progress_ani).stop()
        runOnUiThread {
            if (TextUtils.isEmpty(keyWord)) {
                toggleLayout(VoiceListenActivity.Status.READY)
                if (Constants.userMode == Constants.USER_MODE.TESTIN) {
                    keyWord = "王明"
                    jumpResultActivity()
                }
            } else {
                jumpResultActivity()
            }

        }
    }

    /**
     * Passes the text under the keyWord extra and finishes, so Back from the result screen does
     * not return here.
     */
    private fun jumpResultActivity() {
        val intent = Intent(this, VSResultActivity::class.java)
        intent.putExtra("keyWord", keyWord)
        startActivity(intent)
        finish()
    }

    /**
     * Stops any active session first, then cancels and destroys the recognizer, in that order.
     */
    private fun destroyResource() {
        stopListening()
        if (speechRecognizer != null) {
            speechRecognizer!!.cancel()
        }
        if (speechRecognizer != null) {
            speechRecognizer!!.destroy()
        }
    }

    private var threadPool: ScheduledExecutorService? = null

    /**
     * shutdownNow stops the tip runnable so it does not keep posting to a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        destroyResource()
        if (threadPool != null) {
            threadPool!!.shutdownNow()
        }
    }

    /**
     * No messages are handled here.
     */
    override fun handleMessage(msg: Message) {

    }

    /**
     * The numeric value is not read anywhere in this activity, and only the constants drive
     * toggleLayout.
     */
    enum class Status private constructor(val value: Int) {
        READY(0),
        LISTEN(1),
        RECOGNITION(2)
    }
}
