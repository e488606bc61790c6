/*
 * Holds the widget's color settings as strings and restores them from shared preferences, where
 * they are kept as JSON under one key; when nothing has been saved yet, load returns the
 * constructor defaults.
 */
package com.valdelor.diary.widget.model

import androidx.annotation.Keep
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils

/** 小部件颜色配置 */
@Keep
data class WidgetColorConfig(
    val card: String = "",
    val onCard: String = "",
    val location: String = "",
    val onLocation: String = "",
    val weather: String = "",
    val onWeather: String = "",
    val tag: String = "",
    val onTag: String = "",
) {
    companion object {
        private const val KEY = "widget_color_config"
        fun load(): WidgetColorConfig {
            val json = SPUtils.getInstance().getString(KEY, "")
            // Skip the JSON parser when nothing is stored and hand back the defaults instead.
            if (json.isEmpty()) return WidgetColorConfig()
            return GsonUtils.fromJson(json, WidgetColorConfig::class.java)
        }
    }
}
