/*
 * The two sources that FilterBean.from records, stored by ordinal.
 */
package com.zalrevio.mobileplatform.report.entity

enum class FromType {
    LIST,
    MSG
}
