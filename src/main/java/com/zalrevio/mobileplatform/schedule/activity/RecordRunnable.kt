/*
 * Records microphone audio on a worker thread, writing each buffer both to a raw PCM file and to
 * an MP3 encoder thread while driving the volume animation. The loop runs as long as the
 * activity's mIsRecording flag is true, so another thread stops recording by clearing that flag.
 * The activity's mAudioParam supplies the sample rate, format and buffer size. Nested finally
 * blocks tear down in a fixed order: streams closed, recorder stopped, encoder told to finish,
 * recorder released.
 */
package com.zalrevio.mobileplatform.schedule.activity

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

import com.czt.mp3recorder.DataEncodeThread
import com.czt.mp3recorder.util.LameUtil
import com.zalrevio.common.util.PermissionUtil
import com.zalrevio.speechrecognitionview.RecognitionProgressView
import com.zalrevio.speechrecognitionview.RmsAnimator
import com.zalrevio.util.FileUtil
import com.zalrevio.util.VoiceUtil
import com.zalrevio.weizhushou.R

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream

internal class RecordRunnable(
    private val activity: ScheduleEditV2Activity,
    private val granted: Boolean
) : Runnable {

    override fun run() {
        // Without the permission nothing is recorded and only a permission tip is shown.
        if (granted) {
            activity.mAudioParam.init()
            try {

                // A second run while recording is already under way does nothing.
                if (!activity.mIsRecording) {
                    //设置文件名，同时设置路径和文件名
                    val millis = System.currentTimeMillis()
                    // Both files share one millisecond timestamp so the PCM and MP3 of a take can
                    // be paired; only the PCM path is kept on the activity.
                    activity.mPcmPath = FileUtil.getStoragePath(activity) + "/msc/" + millis + ".pcm"
                    val mp3Path = FileUtil.getStoragePath(activity) + "/msc/" + millis + ".mp3"
                    // Returns when the buffer size is invalid; mPcmPath has already been set by
                    // then, but no file is created.
                    if (activity.mAudioParam.audioBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                        return
                    }

                    LameUtil.init(
                        activity.mAudioParam.sampleRate,
                        1,
                        activity.mAudioParam.sampleRate,
                        128,
                        4
                    )
                    val audioRecord = AudioRecord(
                        MediaRecorder.AudioSource.MIC, activity.mAudioParam.sampleRate,
                        AudioFormat.CHANNEL_IN_MONO, activity.mAudioParam.audioFormat, activity.mAudioParam.audioBufferSize
                    )
                    try {
                        val mp3File = File(mp3Path)
                        val dir = mp3File.parentFile

                        // The encoder writes into mp3File, so its folder must exist before the
                        // thread starts; the PCM file shares that folder.
                        if (dir != null && !dir.exists()) {
                            dir.mkdirs()
                        }

                        val dataEncodeThread = DataEncodeThread(mp3File, activity.mAudioParam.audioBufferSize)

                        dataEncodeThread.start()
                        try {
                            //设置音频录制的回调函数，注意，这里录制完成后，底层会回调此函数的

                            audioRecord.setRecordPositionUpdateListener(dataEncodeThread, dataEncodeThread.handler)
                            // The encoder thread is notified through its own handler every 160
                            // frames recorded.
                            audioRecord.positionNotificationPeriod = 160
                            audioRecord.startRecording()
                            //让录制状态为true
                            activity.mIsRecording = true
                            //将二进制音频数据写入输出流中
                            val fos = FileOutputStream(File(activity.mPcmPath))
                            val bos = BufferedOutputStream(fos)
                            val dos = DataOutputStream(bos)
                            try {
                                // Reused on every pass; the same array is handed to the encoder
                                // and then written to the PCM file.
                                val readData = ShortArray(activity.mAudioParam.audioBufferSize)
                                var lastTime: Long = System.currentTimeMillis()
                                while (activity.mIsRecording) {
                                    val time: Long = System.currentTimeMillis()
                                    // Throttles volume updates to about one every 300 ms: with
                                    // lastTime 1000 the update fires at 1301 but not at 1300.
                                    if (300 + lastTime < time) {
                                        activity.runOnUiThread {
                                            // Feeds the current buffer's volume to the RMS
                                            // animator if it is active, otherwise starts RMS
                                            // interpolation.
                                            if (activity.findViewById<RecognitionProgressView>(R.id.rec_progress_ani).animator is RmsAnimator) {
                                                (activity.findViewById<RecognitionProgressView>(R.id.rec_progress_ani)
                                                    .animator as RmsAnimator).onRmsChanged(VoiceUtil.getVolume(readData))
                                            } else {
                                                activity.findViewById<RecognitionProgressView>(R.id.rec_progress_ani)
                                                    .startRmsInterpolation()
                                            }
                                        }
                                        lastTime = System.currentTimeMillis()
                                    }
                                    val bufferReadResult = audioRecord.read(readData, 0, activity.mAudioParam.audioBufferSize)
                                    // Only positive read counts are encoded; an error code is
                                    // negative, so the loop below also writes nothing for it.
                                    if (bufferReadResult > 0) {
                                        dataEncodeThread.addTask(readData, bufferReadResult)
                                    }
                                    for (i in 0 until bufferReadResult) {
                                        // DataOutputStream writes big-endian, so reversing each
                                        // sample stores it little-endian: 0x1234 lands in the file
                                        // as bytes 34 12.
                                        dos.writeShort(java.lang.Short.reverseBytes(readData[i]).toInt())
                                    }
                                }
                            } finally {
                                // Closing dos flushes the buffered samples to disk; the later
                                // closes on bos and fos find them already closed.
                                dos.close()
                                bos.close()
                                fos.close()
                            }
                        } finally {
                            // Stops only a recorder that actually started, then lets the encoder
                            // drain what it still holds before the recorder is released.
                            if (audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                                audioRecord.stop()
                            }
                            //告诉编码线程结束等待，并处理完未处理完的数据
                            dataEncodeThread.sendStopMessage()
                        }
                    } finally {
                        audioRecord.release()
                    }
                }
            } catch (e: Exception) {
            }

        } else {
            PermissionUtil.showPermissionTip(activity, com.zalrevio.common.R.string.p_record, true)
        }
    }
}
