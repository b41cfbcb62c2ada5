/*
 * A two-value tag whose ordinals, 0 and 1, serve as integer flags.
 */
package com.zalrevio.mobileplatform.fido.entity

enum class StatusTag {
    ZERO, ONE
}
