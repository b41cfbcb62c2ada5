/*
 * A settings row whose flags hold StatusTag ordinals: supported, not default, closed.
 */
package com.zalrevio.mobileplatform.fido.entity

class FidoSetting {
    var labelResId: Int = 0
    var userVerification: Int = 0
    var isSupport: Int = StatusTag.ONE.ordinal
    var isDefault: Int = StatusTag.ZERO.ordinal
    var isOpen: Int = StatusTag.ZERO.ordinal
}
