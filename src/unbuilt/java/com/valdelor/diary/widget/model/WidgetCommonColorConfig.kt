/*
 * Shared widget colors and click action, defaulting to empty colors and OPEN_APP.
 */
package com.valdelor.diary.widget.model

import androidx.annotation.Keep

@Keep
data class WidgetCommonColorConfig(
    val backgroundColor: String = "",
    val fontColor: String = "",
    val clickAction: ClickAction = ClickAction.OPEN_APP
)
