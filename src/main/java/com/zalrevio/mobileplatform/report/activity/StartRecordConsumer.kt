/*
 * Acts on a boolean: true records microphone audio on the activity's executor, and false shows the
 * record-permission tip. One AudioRecord feeds two outputs at once: a raw PCM file at
 * activity.mPcmPath and an MP3 written by a DataEncodeThread. The read loop also sends volume
 * updates, at most about every 300 ms, to the recognition animation on the UI thread. Once
 * mIsRecording turns false, the nested finally blocks close the streams, stop and release the
 * recorder and tell the encoder to stop.
 */
package com.zalrevio.mobileplatform.report.activity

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
import io.reactivex.functions.Consumer
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream

//开始录音
internal class StartRecordConsumer(private val activity: WriteReportActivity) : Consumer<Boolean> {
    @Throws(Exception::class)
    override fun accept(aBoolean: Boolean) {
        // With no executor, nothing happens for either value of the boolean.
        if(activity.executorService!=null) {
            activity.executorService!!.execute {
                if (aBoolean) {
                    //开始录音
                    activity.mAudioParam.init()
                    try {
                        // A call made while a recording is running does nothing. Both files take
                        // the same timestamp name, so each PCM and MP3 pair up.
                        if (!activity.mIsRecording) {
                            val timestamp = System.currentTimeMillis()
                            activity.mPcmPath = FileUtil.getStoragePath(activity) + "/msc/$timestamp.pcm" //录音临时生成的pcm文件
                            val fileName = FileUtil.getStoragePath(activity) + "/msc/$timestamp.mp3"  //mp3文件
                            // Returns before LameUtil, the recorder or any file is set up when the
                            // computed buffer size equals ERROR_BAD_VALUE.
                            if (activity.mAudioParam.audioBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                                return@execute
                            }
                            // The encoder gets the recorder's sample rate for both input and
                            // output and one channel, matching the mono recorder created below.
                            LameUtil.init(activity.mAudioParam.sampleRate, 1, activity.mAudioParam.sampleRate, 128, 4)
                            val mAudioRecord = AudioRecord(MediaRecorder.AudioSource.MIC
                                    , activity.mAudioParam.sampleRate,
                                    AudioFormat.CHANNEL_IN_MONO,
                                    activity.mAudioParam.audioFormat, activity.mAudioParam.audioBufferSize)
                            val file = File(fileName)
                            val dir = file.parentFile
                            if (dir != null && !dir.exists()) {
                                dir.mkdirs()
                            }
                            // The encode thread is started before it is registered, so its handler
                            // can receive the position callbacks, which come every 160 frames.
                            val encodeThread = DataEncodeThread(file, activity.mAudioParam.audioBufferSize)
                            encodeThread.start()
                            mAudioRecord.setRecordPositionUpdateListener(encodeThread, encodeThread.handler)
                            mAudioRecord.positionNotificationPeriod = 160
                            mAudioRecord.startRecording()
                            activity.mIsRecording = true
                            try {
                                // If this file cannot be opened, the outer finally still stops and
                                // releases the recorder and stops the encoder.
                                val os = FileOutputStream(File(activity.mPcmPath!!))
                                val bos = BufferedOutputStream(os)
                                val dos = DataOutputStream(bos)
                                try {
                                    // Each read fills at most audioBufferSize shorts, and the same
                                    // array also feeds the volume calculation on the UI thread.
                                    val data = ShortArray(activity.mAudioParam.audioBufferSize)
                                    var cutTime = System.currentTimeMillis()
                                    // The loop runs until mIsRecording turns false. This thread only
                                    // sets it to true, or back to false after an error.
                                    while (activity.mIsRecording) {
                                        //绘制音频图形
                                        if (System.currentTimeMillis() - 300 > cutTime) {
                                            // The first throttled pass starts RMS interpolation;
                                            // later passes feed the volume of the current buffer
                                            // to the RmsAnimator.
                                            activity.runOnUiThread(Runnable {
                                                // Update volume level on UI thread
                                                if (activity.findViewById<RecognitionProgressView>(R.id.rec_progress_ani).animator !is RmsAnimator) {
                                                    activity.findViewById<RecognitionProgressView>(R.id.rec_progress_ani).startRmsInterpolation()
                                                } else {
                                                    (activity.findViewById<RecognitionProgressView>(R.id.rec_progress_ani).animator as RmsAnimator).onRmsChanged(VoiceUtil.getVolume(data))
                                                }
                                            })
                                            cutTime = System.currentTimeMillis()
                                        }
                                        val len = mAudioRecord.read(data, 0, activity.mAudioParam.audioBufferSize)
                                        // Only positive lengths reach the encoder; a negative
                                        // error code from read also makes the copy loop below run
                                        // zero times.
                                        if (len > 0) {
                                            encodeThread.addTask(data, len)
                                        }
                                        for (i in 0 until len) {
                                            // writeShort writes big-endian, so swapping each
                                            // sample first stores the PCM file little-endian.
                                            dos.writeShort(java.lang.Short.reverseBytes(data[i]).toInt())
                                        }
                                    }
                                } finally {
                                    dos.close()
                                    bos.close()
                                    os.close()
                                }
                            } finally {
                                mAudioRecord.stop()
                                mAudioRecord.release()
                                encodeThread.sendStopMessage()
                            }
                        }
                    } catch (e: Exception) {
                        // Clears the flag so a later call can start a new recording.
                        activity.mIsRecording = false
                        e.printStackTrace()
                    }

                } else {
                    PermissionUtil.showPermissionTip(activity, com.zalrevio.common.R.string.p_record, true)
                }
            }
        }
    }
}
