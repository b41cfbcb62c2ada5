/*
 * Collects speech recognition results for a recorded clip and puts the text into the schedule
 * editor. Each partial result is decoded and appended to the StringBuilder it shares with
 * TranslateVoiceTask. On the last result it closes the dialog, clears the recording path and
 * places the text at the cursor on the UI thread. An error only closes the dialog.
 */
package com.zalrevio.mobileplatform.schedule.activity

import android.os.Bundle
import android.widget.EditText
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError
import com.loge
import com.zalrevio.mobileplatform.voice.util.XunFeiUtil
import com.zalrevio.weizhushou.R

class TranslateVoiceListener(private val task: TranslateVoiceTask, private val sb: StringBuilder) : RecognizerListener {
    override fun onVolumeChanged(volume: Int, data: ByteArray) {
    }

    override fun onBeginOfSpeech() {}

    override fun onEndOfSpeech() {}
    override fun onResult(recognizerResult: RecognizerResult, isLast: Boolean) {
        sb.append(XunFeiUtil.decodeResult(recognizerResult))
        if (isLast) {
            try {
                loge(sb.toString())
                task.activity.mTranslateDialog?.dismiss()
                task.activity.mPcmPath = ""
                task.activity.runOnUiThread {
                    var index = task.activity.findViewById<EditText>(R.id.editContent).selectionStart
                    val editable = task.activity.findViewById<EditText>(R.id.editContent).editableText
                    // A cursor at the end, or no cursor at all (a negative index), falls back to
                    // appending. For example, with a length of 5 and an index of 5, the text is
                    // appended.
                    if (index < 0 || index >= editable.length) {
                        task.activity.findViewById<EditText>(R.id.editContent).append(sb.toString())
                    } else {
                        editable.insert(index, sb.toString())
                    }
                    // Moves the cursor just past the new text. For example, an index of 2 plus 4
                    // characters gives a cursor at 6.
                    if (sb.toString().isNotEmpty()) {
                        task.activity.findViewById<EditText>(R.id.editContent).setSelection(index + sb.toString().length)
                    }
                }
            } catch (e: Exception) {
                task.activity.mTranslateDialog?.dismiss()
            }
        }
    }

    override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {

    }

    override fun onError(speechError: SpeechError) {
        task.activity.mTranslateDialog?.dismiss()
    }

}
