/*
 * Turns an elapsed tick count into what remains: tick 5 gives 50.
 */
package com.zalrevio.mobileplatform.report.activity

import io.reactivex.functions.Function

internal object CountDownMapper : Function<Long, Long> {
    @Throws(Exception::class)
    override fun apply(aLong: Long): Long {
        return 55 - aLong
    }
}
