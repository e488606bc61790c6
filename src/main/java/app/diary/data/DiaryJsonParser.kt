/*
 * Turns JSON text into mutable lists of Diary and ThisDayThatYear models. Each array element is
 * read as a string and parsed again as its own JSON object. A ThisDayThatYear's diary field is
 * likewise nested JSON text handed to the diary parser.
 */
package app.diary.data

import com.valdelor.diary.widget.model.Diary
import com.valdelor.diary.widget.model.ThisDayThatYear
import org.json.JSONArray
import org.json.JSONObject

object DiaryJsonParser {

    private fun parseDiary(json: String): Diary {
        val obj = JSONObject(json)
        // Any missing key makes the getter throw JSONException, which aborts the whole list.
        return Diary(
            obj.getString("id"),
            obj.getString("content"),
            obj.getLong("datetime"),
            obj.getString("image"),
            obj.getString("mood"),
            obj.getDouble("star")
        )
    }

    private fun parseThisDayThatYear(json: String): ThisDayThatYear {
        val obj = JSONObject(json)
        return ThisDayThatYear(
            obj.getLong("date"),
            parseDiary(obj.getString("diary"))
        )
    }

    fun parseDiaries(json: String): MutableList<Diary> {
        // Empty input yields an empty list instead of a JSONException from JSONArray.
        if (json.isEmpty()) return mutableListOf()
        val array = JSONArray(json)
        val diaries = mutableListOf<Diary>()
        for (i in 0 until array.length()) {
            // Elements are read as strings, so each one must hold encoded JSON text.
            diaries.add(parseDiary(array.getString(i)))
        }
        return diaries
    }

    fun parseThisDayThatYears(json: String): MutableList<ThisDayThatYear> {
        if (json.isEmpty()) return mutableListOf()
        val array = JSONArray(json)
        val diaries = mutableListOf<ThisDayThatYear>()
        for (i in 0 until array.length()) {
            diaries.add(parseThisDayThatYear(array.getString(i)))
        }
        return diaries
    }

}
