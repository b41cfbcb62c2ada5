/*
 * Two page modes, ADD and EDIT, that the report screens choose between.
 */
package com.zalrevio.mobileplatform.report.entity

enum class PageMode {
    ADD, EDIT
}
