/*
 * Bar widget style settings whose raw JSON clickAction value is turned into a ClickAction on every
 * read.
 */
package com.valdelor.diary.widget.model

import androidx.annotation.Keep

import serialization.JsonKey

@Keep
data class WidgetBarConfig(
    val useDefault: Boolean = false,
    val barColor: String = "",
    val barBackgroundColor: String = "",
    val backgroundColor: String = "",
    val fontColor: String = "",
    @JsonKey("clickAction") private val _clickAction: Any? = null
) {
    /**
     * Non-string raw values reach fromString as null.
     */
    val clickAction: ClickAction get() = ClickAction.fromString(_clickAction as? String)
}
