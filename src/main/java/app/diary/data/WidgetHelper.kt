package app.diary.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.solneza.WidgetResourceIds

/**
 * Keeps one daily alarm per widget class that broadcasts the class's tag to it at midnight, so
 * its widgets redraw for the new day. Nothing here redraws a widget itself.
 */
object WidgetHelper {

    fun onWidgetEnabled(context: Context, widgetClass: Class<*>, tag: String) {
        scheduleDailyUpdate(context, widgetClass, tag)
    }

    /** Cancels the alarm once the class has no widget left. */
    fun onWidgetDeleted(context: Context, widgetClass: Class<*>, tag: String) {
        if (widgetIds(context, widgetClass).isNotEmpty()) return
        val alarm = PendingIntent.getBroadcast(
            context, requestCode(widgetClass), updateIntent(context, widgetClass, tag),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        context.getSystemService(AlarmManager::class.java)!!.cancel(alarm)
        alarm.cancel()
    }

    fun refresh(context: Context, widgetClass: Class<*>, tag: String) {
        scheduleDailyUpdate(context, widgetClass, tag)
    }

    fun notifyDataChanged(context: Context, widgetClass: Class<*>, tag: String) {
        AppWidgetManager.getInstance(context)
            .notifyAppWidgetViewDataChanged(widgetIds(context, widgetClass), WidgetResourceIds.contentId)
    }

    private fun scheduleDailyUpdate(context: Context, widgetClass: Class<*>, tag: String) {
        val alarm = PendingIntent.getBroadcast(
            context, requestCode(widgetClass), updateIntent(context, widgetClass, tag),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        context.getSystemService(AlarmManager::class.java)!!.setRepeating(
            AlarmManager.RTC, Clock.today() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, alarm
        )
    }

    private fun updateIntent(context: Context, widgetClass: Class<*>, tag: String): Intent =
        Intent(tag).setClass(context, widgetClass)

    private fun requestCode(widgetClass: Class<*>): Int = widgetClass.name.hashCode()

    private fun widgetIds(context: Context, widgetClass: Class<*>): IntArray =
        AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, widgetClass))
}
