/*
 * Collects recognition results for one recorded clip and writes the final text into the report's
 * content field. Each result fragment is decoded and appended to the builder shared with the
 * runnable that created this listener. On the last fragment it dismisses the activity's dialog,
 * clears the recording path, and posts the text edit to the UI thread. Errors only log and dismiss
 * the dialog. The volume, begin-of-speech and end-of-speech callbacks do nothing.
 */
package com.zalrevio.mobileplatform.report.activity

import android.os.Bundle
import android.widget.EditText
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError
import com.loge
import com.zalrevio.mobileplatform.voice.util.XunFeiUtil
import com.zalrevio.weizhushou.R

class TranslateVoiceListener internal constructor(
    private val runnable: TranslateVoiceRunnable,
    private val sb: StringBuilder
) : RecognizerListener {

    override fun onVolumeChanged(i: Int, bytes: ByteArray) {

    }

    override fun onBeginOfSpeech() {}

    override fun onEndOfSpeech() {}

    override fun onResult(recognizerResult: RecognizerResult, isLast: Boolean) {
        // Fragments accumulate in arrival order, so after the last one the builder holds the full
        // text; only the call with isLast touches the UI.
        sb.append(XunFeiUtil.decodeResult(recognizerResult))
        if (isLast) {
            try {
                loge(sb.toString())
                if (runnable.activity.mTranslateDialog != null) {
                    runnable.activity.mTranslateDialog!!.dismiss()
                }
                // The path is reset once the final result arrives, so the activity no longer
                // refers to this recording.
                runnable.activity.mPcmPath = ""
                // Android views must be changed on the UI thread, so the EditText is read and
                // edited inside runOnUiThread rather than in this callback.
                runnable.activity.runOnUiThread {
                    // Insert the recognized text at the cursor, or append it when the cursor is at the end
                    val start = runnable.activity.findViewById<EditText>(R.id.contentView).getSelectionStart()
                    val editable = runnable.activity.findViewById<EditText>(R.id.contentView).getEditableText()
                    // With "abcdef" and the cursor at 3, the text is inserted at index 3; with the
                    // cursor at 6, the end, it is appended instead.
                    if (start >= 0 && start < editable.length) {
                        editable.insert(start, sb.toString())
                    } else {
                        runnable.activity.findViewById<EditText>(R.id.contentView).append(sb.toString())
                    }
                    if (sb.toString().length > 0) {
                        // Moves the cursor past the new text: start 3 plus 4 inserted characters
                        // puts it at 7.
                        runnable.activity.findViewById<EditText>(R.id.contentView).setSelection(start + sb.toString().length)
                    }
                }
            } catch (e: Exception) {
                // An exception thrown before the UI post is swallowed here, and the dialog is
                // still dismissed so it does not stay open.
                if (runnable.activity.mTranslateDialog != null) {
                    runnable.activity.mTranslateDialog!!.dismiss()
                }
            }

        }
    }

    override fun onError(speechError: SpeechError) {
        // On error the text gathered so far stays in the builder and is not inserted.
        loge(speechError.errorCode.toString() + "==" + speechError.errorDescription)
        if (runnable.activity.mTranslateDialog != null) {
            runnable.activity.mTranslateDialog!!.dismiss()
        }
    }

    override fun onEvent(i: Int, i1: Int, i2: Int, bundle: Bundle?) {
        loge("onEvent")
    }
}
