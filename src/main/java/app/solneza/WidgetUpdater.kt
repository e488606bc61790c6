/*
 * Holds the shared redraw flow for one family of home-screen widgets. A subclass supplies its
 * provider classes and a tag. updateAllWidgets finds every placed instance of each class and
 * passes each instance's id to updateWidget. That method reads the instance's size bounds and
 * hands them to the overridable updateWidgets, whose default ignores the id and sizes and
 * refreshes every listed class through WidgetHelper.
 */
package app.solneza

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import app.diary.data.WidgetHelper
import java.text.ParseException

abstract class WidgetUpdater {

    /**
     * Each entry is turned into a ComponentName within the given context's package.
     */
    abstract val widgetClasses: ArrayList<Class<*>>

    abstract val widgetTag: String

    fun updateAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        for (widgetClass in widgetClasses) {
            val ids =
                appWidgetManager.getAppWidgetIds(ComponentName(context, widgetClass))
            for (appWidgetId in ids) {
                updateWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }


    @Throws(ParseException::class)
    protected open fun updateWidgets(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        minWidth: Int,
        maxWidth: Int,
        minHeight: Int,
        maxHeight: Int
    ) {
        for (widgetClass in widgetClasses) {
            // Refresh comes before notifyDataChanged for each class, both keyed by widgetTag.
            WidgetHelper.refresh(context, widgetClass, widgetTag)
            WidgetHelper.notifyDataChanged(context, widgetClass, widgetTag)
        }
    }

    // Widgets whose size options are not known yet are skipped.
    fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // Exceptions are printed and swallowed, so one failing widget does not stop
        // updateAllWidgets from reaching the rest.
        try {
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
            val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)

            // Bundle.getInt returns 0 for an absent key, so any zero means the host has not
            // reported a size yet.
            if (minWidth == 0 || maxWidth == 0 || minHeight == 0 || maxHeight == 0) {
                return
            }
            updateWidgets(
                context,
                appWidgetManager,
                appWidgetId,
                minWidth,
                maxWidth,
                minHeight,
                maxHeight
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
