/*
 * Stored in FilterBean.queryDirect by ordinal, so the order of the constants matters.
 */
package com.zalrevio.mobileplatform.report.entity

enum class QueryDirect {
    BACKWARD,//向后获取
    FORWARD //向前获取
}
