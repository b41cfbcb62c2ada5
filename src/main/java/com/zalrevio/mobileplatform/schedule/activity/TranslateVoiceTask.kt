/*
 * Runs recognition on a saved PCM recording. If the file at mPcmPath exists, it sets the
 * recognizer to PCM input and registers a listener that shares this StringBuilder. It then feeds
 * the whole file in one write between start and stop.
 */
package com.zalrevio.mobileplatform.schedule.activity

import com.loge
import com.zalrevio.mobileplatform.voice.util.XunFeiUtil
import com.zalrevio.util.FileUtil

class TranslateVoiceTask(val activity: ScheduleEditV2Activity) : Runnable {
    override fun run() {
        val sb = StringBuilder()

        if (FileUtil.isFileExists(activity.mPcmPath)) {
            XunFeiUtil.setParam("audio_format", "pcm")
            XunFeiUtil.setParam("audio_source", "-1")
            XunFeiUtil.setRecognizerListener(TranslateVoiceListener(this, sb))
            val bs = FileUtil.readFileWithFullPath(activity.mPcmPath)
            loge("录音地址" + activity.mPcmPath + "-----buffer length =  " + bs.size)
            XunFeiUtil.startListening()
            XunFeiUtil.getSpeechRecognizer().writeAudio(bs, 0, bs.size)
            XunFeiUtil.stopListening()
        }
    }
}
