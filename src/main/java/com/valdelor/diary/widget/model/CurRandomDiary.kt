package com.valdelor.diary.widget.model

import androidx.annotation.Keep

/** The random widget's current pick and the time it was picked for, in milliseconds. */
@Keep
data class CurRandomDiary(
    val date: Long,
    val diary: Diary
)
