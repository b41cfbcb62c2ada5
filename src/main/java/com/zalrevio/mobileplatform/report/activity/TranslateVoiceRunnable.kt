/*
 * Sends the activity's recorded PCM file to the speech recognizer in a single write. The format
 * and source parameters and a new listener with a fresh builder are set first. The recognized text
 * then arrives through that listener.
 */
package com.zalrevio.mobileplatform.report.activity

import com.loge
import com.zalrevio.mobileplatform.voice.util.XunFeiUtil
import com.zalrevio.util.FileUtil

class TranslateVoiceRunnable internal constructor(val activity: WriteReportActivity) : Runnable {

    override fun run() {
        val sb = StringBuilder()
        // If no file exists at the path, nothing is configured or sent.
        if (FileUtil.isFileExists(activity.mPcmPath)) {
            XunFeiUtil.setParam("audio_format", "pcm")
            XunFeiUtil.setParam("audio_source", "-1")
            XunFeiUtil.setRecognizerListener(TranslateVoiceListener(this, sb))
            val buffer = FileUtil.readFileWithFullPath(activity.mPcmPath)
            loge("录音地址" + activity.mPcmPath + "-----buffer length =  " + buffer.size)
            // The parameters and listener are set before listening starts, the whole buffer is
            // written, and then stopListening ends the input.
            XunFeiUtil.startListening()
            XunFeiUtil.getSpeechRecognizer().writeAudio(buffer, 0, buffer.size)
            XunFeiUtil.stopListening()
        }
    }
}
