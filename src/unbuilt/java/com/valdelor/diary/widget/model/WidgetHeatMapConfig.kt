package com.valdelor.diary.widget.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Heat map widget configuration
 * Includes level colors and background color
 */
@Keep
data class WidgetHeatMapConfig(
    // Whether to use default theme colors
    val useDefault: Boolean = false,
    // Level 0 color
    val levelZeroColor: String = "",
    // Level 1 color
    val levelOneColor: String = "",
    // Level 2 color
    val levelTwoColor: String = "",
    // Level 3 color
    val levelThreeColor: String = "",
    // Level 4 color
    val levelFourColor: String = "",
    // Level 0 font color
    val levelZeroFontColor: String = "",
    // Level 1 font color
    val levelOneFontColor: String = "",
    // Level 2 font color
    val levelTwoFontColor: String = "",
    // Level 3 font color
    val levelThreeFontColor: String = "",
    // Level 4 font color
    val levelFourFontColor: String = "",
    // Background color
    val backgroundColor: String = "",
    // Font color
    val fontColor: String = "",
    // Click action identifier
    @SerializedName("clickAction")
    private val _clickAction: Any? = null
) {
    /**
     * The raw value is typed Any? so Gson accepts any JSON type for clickAction. A number, object
     * or array becomes null here before ClickAction.parse. This getter has no backing field, so
     * only the raw value is serialized.
     */
    val clickAction: ClickAction
        get() = ClickAction.parse(_clickAction as? String)
}
