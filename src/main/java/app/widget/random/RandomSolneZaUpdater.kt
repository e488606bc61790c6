/*
 * Picks one diary entry per day for the random-diary widget and passes it to the shared SolneZa
 * rendering. On each update it first looks in stored preferences for a pick dated today. If there
 * is none, it parses the stored diary list, chooses one entry, and saves that pick with today's
 * date so later updates that day show the same entry. One shared instance is exposed through the
 * companion object.
 */
package app.widget.random

import android.appwidget.AppWidgetManager
import android.content.Context
import android.util.Log
import android.widget.RemoteViews
import app.diary.data.Clock
import app.diary.data.DiaryJsonParser
import app.solneza.SolneZaUpdater
import app.solneza.WidgetLayout
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import com.valdelor.diary.widget.model.CurRandomDiary
import com.valdelor.diary.widget.model.Diary
import com.valdelor.diary.widget.random.RandomWidgetProvider
import java.text.ParseException

class RandomSolneZaUpdater private constructor() : SolneZaUpdater() {
    override val widgetTag: String
        get() = RANDOM_DIARY_WIDGET_UPDATE

    override val widgetClasses: ArrayList<Class<*>>
        get() = arrayListOf(RandomWidgetProvider::class.java)

    @Throws(ParseException::class)
    override fun updateWidgets(
        context: Context,
        widgetManager: AppWidgetManager,
        appWidgetId: Int,
        minWidth: Int,
        maxWidth: Int,
        minHeight: Int,
        maxHeight: Int
    ) {
        // The base class runs its update first, and then this class builds the views for the
        // widget.
        super.updateWidgets(context, widgetManager, appWidgetId, minWidth, maxWidth, minHeight, maxHeight)
        val views = RemoteViews(context.packageName, WidgetLayout.layout)
        val prefsStore: SPUtils = SPUtils.getInstance()
        var rand: Diary? = null
        // Any exception, whether from JSON, parsing or preferences, is only printed, so the widget
        // still renders with whatever rand holds at that point, possibly null.
        try {
            val json: String =
                prefsStore.getString("cur_random_diary", "")
            val now: Long = Clock.today()
            // Reuse the diary already picked for today, if any
            if (json.length > 0) {
                val curRandDiary: CurRandomDiary = GsonUtils.fromJson(json, CurRandomDiary::class.java)
                Log.d(
                    "SolneZaPlugin",
                    "RandomWidgetUpdate onAppWidgetUpdate: diary date: " + curRandDiary.date
                            + " now: " + now
                )
                // The stored date must equal Clock.today() exactly; a pick saved on an earlier day
                // fails this check and a new entry is chosen.
                if (curRandDiary.date == now) {
                    rand = curRandDiary.diary
                }
            }
            if (rand == null) {
                val diaries: String =
                    prefsStore.getString("random_diary", "")
                val diaryList: List<Diary> =
                    DiaryJsonParser.parseDiaries(diaries)
                if (!diaryList.isEmpty()) {
                    // With one entry, that entry is used; otherwise each entry has an equal
                    // chance.
                    rand = if (diaryList.size == 1) {
                        diaryList.first()
                    } else {
                        diaryList.random()
                    }
                    prefsStore.put(
                        "cur_random_diary",
                        GsonUtils.toJson(CurRandomDiary(now, rand))
                    )
                    // The parsed list is written back as Gson JSON, replacing the original string.
                    prefsStore.put(
                        "random_diary",
                        GsonUtils.toJson(diaryList)
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This call also happens when rand is null, for example after an empty list or a caught
        // exception.
        updateSolneZa(
            context,
            widgetManager,
            views,
            rand,
            true,
            appWidgetId,
            minWidth
        )
    }

    companion object {
        private const val RANDOM_DIARY_WIDGET_UPDATE =
            "com.valdelor.diary.widget.RANDOM_DIARY_WIDGET_UPDATE"

        @JvmField
        val instance: RandomSolneZaUpdater = RandomSolneZaUpdater()
    }
}
