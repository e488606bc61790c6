/*
 * Holds the widget's display switches and its theme-following flag, restored from shared
 * preferences as JSON under its own key, separate from the color settings.
 */
package com.valdelor.diary.widget.model

import androidx.annotation.Keep
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils

@Keep
data class WidgetConfig(
    val showMood: Boolean = true,
    val showLocation: Boolean = true,
    val showTag: Boolean = true,
    val showWeather: Boolean = true,
    val followAppTheme: Boolean = false, // 是否跟随应用主题
) {
    companion object {
        private const val KEY = "widget_config"

        fun load(): WidgetConfig {
            val json = SPUtils.getInstance().getString(KEY, "")
            // With no saved entry, every section is shown and the app theme is not followed.
            if (json.isEmpty()) return WidgetConfig()
            return GsonUtils.fromJson(json, WidgetConfig::class.java)
        }
    }
}
