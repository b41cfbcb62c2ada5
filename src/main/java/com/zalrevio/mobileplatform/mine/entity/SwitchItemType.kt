/*
 * Tells a user entry apart from an add entry among switch items.
 */
package com.zalrevio.mobileplatform.mine.entity

enum class SwitchItemType {

    USER,
    ADD
}
