/*
 * Four delete choices, THIS, THIS_NEXT, RANGE_ALL and ALL, carrying no data.
 */
package com.zalrevio.mobileplatform.schedule.entity

enum class DeleteType {
    THIS, THIS_NEXT, RANGE_ALL, ALL
}
