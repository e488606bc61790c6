/*
 * Immutable holder for three monthly totals: days, entries and words.
 */
package com.valdelor.diary.widget.model

import androidx.annotation.Keep

@Keep
data class DiaryMonthInfo(
    val totalDay: Int,
    val totalCount: Int,
    val totalWords: Long
)
