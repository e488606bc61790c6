package com.valdelor.diary.widget.model

import androidx.annotation.Keep

/** One diary entry as the Flutter side sends it; datetime is in milliseconds. */
@Keep
data class Diary(
    val id: String,
    val content: String?,
    val datetime: Long,
    val image: String,
    val mood: String,
    val star: Double
)
