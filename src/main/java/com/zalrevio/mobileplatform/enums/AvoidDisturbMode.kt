/*
 * Maps the integer do-not-disturb state to an enum and back; valueOf never throws, because any
 * code other than 1 or 0 falls back to EXCEPTION.
 */
package com.zalrevio.mobileplatform.enums

/**
 *  免打扰模式
 */
enum class AvoidDisturbMode(var value: Int) {
    /**
     * 异常免打扰模式
     */
    EXCEPTION(-1),
    /**
     * 关闭免打扰模式
     */
    OFF(0),
    /**
     * 开启免打扰模式
     */
    ON(1);

    fun value(): Int {
        return value
    }

    companion object {
        /**
         * For example, valueOf(5) returns EXCEPTION, the same as valueOf(-1).
         */
        fun valueOf(value: Int): AvoidDisturbMode {
            when (value) {
                1 -> {
                    return ON
                }
                0 -> {
                    return OFF
                }
                -1 -> {
                    return EXCEPTION
                }
                else -> {
                    return EXCEPTION
                }
            }
        }
    }
}
