package com.valdelor.diary.widget.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Image display widget configuration
 */
@Keep
data class WidgetImageConfig(
    // Whether to show date
    val showDate: Boolean = false,
    // Click action identifier
    @SerializedName("clickAction")
    private val _clickAction: Any? = null
) {
    /**
     * Computed on each access. Data-class equality and copy use only the raw _clickAction.
     */
    val clickAction: ClickAction
        get() = ClickAction.parse(_clickAction as? String)
}
