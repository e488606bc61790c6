/*
 * Checks that ImageDiary.save stores one JSON object in utilcode's preferences under the
 * image_diary key, holding the id, datetime and image it was given.
 */
package com.valdelor.diary.widget.model

import com.blankj.utilcode.util.SPUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageDiaryTest {

    @Test
    fun saveStoresIdDatetimeAndImage() {
        ImageDiary.save(ImageDiary("d7", 1_700_000_000_000, "/img/7.jpg"))

        val stored = JSONObject(SPUtils.getInstance("").getString("image_diary"))
        assertEquals("d7", stored.getString("id"))
        // The literal is a Long, as getLong returns, so assertEquals compares two longs.
        assertEquals(1_700_000_000_000, stored.getLong("datetime"))
        assertEquals("/img/7.jpg", stored.getString("image"))
    }
}
