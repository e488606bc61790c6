/*
 * Diary widget settings with colors, a tag list and display flags; clickAction is stored raw under
 * its JSON key and converted on each read.
 */
package com.valdelor.diary.widget.model

import androidx.annotation.Keep

import serialization.JsonKey

@Keep
data class WidgetDiaryConfig(
    val useDefault: Boolean = false,
    val backgroundColor: String = "",
    val fontColor: String = "",
    @JsonKey("clickAction") private val _clickAction: Any? = null,
    val tags: List<String> = emptyList(),
    val showSelectedTag: Boolean = true,
    val followAppTheme: Boolean = false,
    val openSignToAdd: Boolean = true
) {
/**
 * Non-string raw values pass null to fromString.
 */
val clickAction: ClickAction get() = ClickAction.fromString(_clickAction as? String)
}
