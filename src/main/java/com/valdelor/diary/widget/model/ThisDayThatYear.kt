package com.valdelor.diary.widget.model

import androidx.annotation.Keep

/** A diary written on this month and day of an earlier year; date is in milliseconds. */
@Keep
data class ThisDayThatYear(
    val date: Long,
    val diary: Diary
)
