package com.valdelor.diary.widget.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Image calendar widget configuration
 */
@Keep
data class WidgetImageCalendarConfig(
    // Whether to use default theme colors
    val useDefault: Boolean = false,
    // Whether to show date
    val showDate: Boolean = false,
    // Background color
    val backgroundColor: String = "",
    // Font color
    val fontColor: String = "",
    // Click action identifier
    @SerializedName("clickAction")
    private val _clickAction: Any? = null
) {
    /**
     * Any clickAction that is not a JSON string reaches ClickAction.parse as null. It is parsed
     * again on every read.
     */
    val clickAction: ClickAction
        get() = ClickAction.parse(_clickAction as? String)
}
