/*
 * Two page modes for SaPageMode users: normal display and editing.
 */
package com.zalrevio.mobileplatform.mine.entity

enum class SaPageMode {

    NORMAL,
    // 编辑模式
    EDIT
}
