/*
 * Maps a buffer of 16-bit samples to a volume level from the log of their mean absolute amplitude.
 */
package com.zalrevio.util

import kotlin.math.abs
import kotlin.math.log10

object VoiceUtil{
    fun getVolume(buffer: ShortArray): Float {
        var v = 0.0
        for(word in buffer){
            v += abs(word.toInt())
        }
        // A mean of 999 gives a log of 3, so the level is 4.5.
        val log10 = log10(1 + v / buffer.size)
        return when {
            log10 < 2.7 -> 0.8
            log10 < 3 -> log10 + 1.2
            log10 < 5 -> log10 + 1.5
            else -> 8.0
        }.toFloat()
    }
}
