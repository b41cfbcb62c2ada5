/*
 * Maps a tick count n to 55 minus n, so tick 0 gives 55 and tick 55 gives 0.
 */
package com.zalrevio.mobileplatform.schedule.activity

import io.reactivex.functions.Function

/**
 * 倒计时function
 */
object CountDownFunction : Function<Number, Long> {
    override fun apply(aLong: Number): Long {
        return 55 - aLong.toLong()
    }
}
