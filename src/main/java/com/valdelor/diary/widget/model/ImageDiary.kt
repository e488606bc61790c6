/*
 * Holds an image diary entry and persists it as one JSON object string in SPUtils preferences
 * under a single fixed key.
 */
package com.valdelor.diary.widget.model

import androidx.annotation.Keep

import org.json.JSONObject

import com.blankj.utilcode.util.SPUtils

@Keep
data class ImageDiary(
    val id: String,
    val datetime: Long,
    val image: String
) {
    companion object {
        // 保存图片
        fun save(diary: ImageDiary) {
            try {
                val jsonObject = JSONObject().apply {
                    put("id", diary.id)
                    put("datetime", diary.datetime)
                    put("image", diary.image)
                }
                // Each save replaces the earlier value under that key, so only the latest entry is
                // kept.
                SPUtils.getInstance("")
                    .put(SP_IMAGE_DIARY, jsonObject.toString())
            } catch (e: Exception) {
                // Errors are printed, not rethrown.
                e.printStackTrace()
            }
        }

        private const val SP_IMAGE_DIARY = "image_diary"
    }
}
