/*
 * Feeds DiaryJsonParser the JSON shapes the Flutter side sends and compares the results with Diary
 * and ThisDayThatYear values. Each array element is itself a JSON string, not a nested object, and
 * a ThisDayThatYear's diary field is also an encoded string.
 */
package app.diary.data

import com.valdelor.diary.widget.model.Diary
import com.valdelor.diary.widget.model.ThisDayThatYear
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiaryJsonParserTest {

    private val diary = Diary("d1", "Rain all day", 1_700_000_000_000, "/img/1.jpg", "calm", 4.5)

    /**
     * Writes the six Diary fields under the keys the parser reads and returns the object as text,
     * which the tests then put into arrays as strings.
     */
    private fun encode(d: Diary) = JSONObject()
        .put("id", d.id).put("content", d.content).put("datetime", d.datetime)
        .put("image", d.image).put("mood", d.mood).put("star", d.star).toString()

    @Test
    fun arraysOfEncodedEntriesParse() {
        val diaries = JSONArray().put(encode(diary)).put(encode(diary.copy(id = "d2"))).toString()
        assertEquals(listOf(diary, diary.copy(id = "d2")), DiaryJsonParser.parseDiaries(diaries))

        val thatDay = JSONObject().put("date", 1_600_000_000_000).put("diary", encode(diary)).toString()
        assertEquals(
            listOf(ThisDayThatYear(1_600_000_000_000, diary)),
            DiaryJsonParser.parseThisDayThatYears(JSONArray().put(thatDay).toString())
        )
    }

    @Test
    fun emptyTextIsNoEntriesAndAMissingKeyThrows() {
        // Empty input gives an empty list from both parsers rather than a parse error.
        assertEquals(emptyList<Diary>(), DiaryJsonParser.parseDiaries(""))
        assertEquals(emptyList<ThisDayThatYear>(), DiaryJsonParser.parseThisDayThatYears(""))
        // mood is required: dropping it makes parsing throw JSONException.
        val noMood = JSONObject(encode(diary)).apply { remove("mood") }.toString()
        try {
            DiaryJsonParser.parseDiaries(JSONArray().put(noMood).toString())
            // This is thrown inside the try, but only JSONException is caught, so reaching this
            // line fails the test.
            throw AssertionError("a diary without mood parsed")
        } catch (expected: JSONException) {
        }
    }
}
