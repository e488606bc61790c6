/*
 * Per-day diary record; load() reads the stored "month_diary_info" JSON through PreferenceStore
 * and parses it into a list with DiaryInfoParser.
 */
package com.valdelor.diary.widget.model

import parser.DiaryInfoParser

import androidx.annotation.Keep

import prefs.PreferenceStore

@Keep
data class DiaryDayInfo(
    val date: Long,
    val diaryCount: Int,
    val wordCount: Int,
    val mood: String,
    val image: String
) {
    companion object {
        fun load(): List<DiaryDayInfo> {
            return try {
                val jsonData = PreferenceStore.getInstance("")
                    .sharedPreferences.getString("month_diary_info", "")
                // A missing key returns the empty default, which gives an empty list without
                // parsing.
                if (jsonData.isNotEmpty()) {
                    DiaryInfoParser.parseDayInfoList(jsonData)
                } else emptyList()
            } catch (e: Exception) {
                // Any read or parse failure also yields an empty list.
                e.printStackTrace()
                emptyList()
            }
        }
    }
}
