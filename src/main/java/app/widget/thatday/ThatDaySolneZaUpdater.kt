package app.widget.thatday

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import app.diary.data.Clock
import app.diary.data.DiaryJsonParser
import app.solneza.SolneZaUpdater
import app.solneza.WidgetLayout
import com.blankj.utilcode.util.SPUtils
import com.valdelor.diary.widget.model.Diary
import com.valdelor.diary.widget.thatday.ThatDayWidgetProvider
import java.util.Calendar

/**
 * Draws the that-day widget: a diary from "this_day_that_year_diary" dated on today's month and
 * day, one at random when several are, none when none is.
 */
class ThatDaySolneZaUpdater private constructor() : SolneZaUpdater() {
    override val widgetTag: String
        get() = THAT_DAY_DIARY_WIDGET_UPDATE

    override val widgetClasses: ArrayList<Class<*>>
        get() = arrayListOf(ThatDayWidgetProvider::class.java)

    override fun updateWidgets(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        minWidth: Int,
        maxWidth: Int,
        minHeight: Int,
        maxHeight: Int
    ) {
        super.updateWidgets(context, appWidgetManager, appWidgetId, minWidth, maxWidth, minHeight, maxHeight)
        val views = RemoteViews(context.packageName, WidgetLayout.layout)
        var diary: Diary? = null
        try {
            val json = SPUtils.getInstance().getString("this_day_that_year_diary", "")
            val today = monthAndDay(Clock.now())
            diary = DiaryJsonParser.parseThisDayThatYears(json)
                .filter { monthAndDay(it.date) == today }
                .randomOrNull()?.diary
        } catch (e: Exception) {
            e.printStackTrace()
        }
        updateSolneZa(context, appWidgetManager, views, diary, true, appWidgetId, minWidth)
    }

    private fun monthAndDay(millis: Long): Pair<Int, Int> {
        val calendar = Calendar.getInstance().apply { timeInMillis = millis }
        return calendar.get(Calendar.MONTH) to calendar.get(Calendar.DAY_OF_MONTH)
    }

    companion object {
        private const val THAT_DAY_DIARY_WIDGET_UPDATE =
            "com.valdelor.diary.widget.THAT_DAY_DIARY_WIDGET_UPDATE"

        @JvmField
        val instance: ThatDaySolneZaUpdater = ThatDaySolneZaUpdater()
    }
}
