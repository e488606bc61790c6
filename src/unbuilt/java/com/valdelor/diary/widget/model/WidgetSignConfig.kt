package com.valdelor.diary.widget.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Sign widget configuration
 */
@Keep
data class WidgetSignConfig(
    // Whether to use default theme colors
    val useDefault: Boolean = false,
    // Background color
    val backgroundColor: String = "",
    // Font color
    val fontColor: String = "",
    // Click action identifier
    @SerializedName("clickAction")
    private val _clickAction: Any? = null
) {
    /**
     * This getter has no backing field, so Gson writes back only the raw clickAction value, not
     * the parsed one.
     */
    val clickAction: ClickAction
        get() = ClickAction.parse(_clickAction as? String)
}
