/*
 * Adapts the platform widget callbacks for subclasses, which supply the widget class and a
 * WidgetUpdater that does the actual drawing. Broadcasts go through onReceive: super dispatches
 * the standard callbacks such as onUpdate, then handleAction decides whether to redraw every
 * widget. A size change redraws only the one widget whose options changed. Adding the first widget
 * and deleting widgets are reported to WidgetHelper with the updater's widgetTag, unless a
 * subclass turns that off through isLifecycleEnabled.
 */
package app.solneza

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import app.diary.data.WidgetHelper

/**
 * AppWidgetProvider的上层封装，只处理相关回调
 */
abstract class BaseWidgetProvider : AppWidgetProvider() {


    private fun log(message: String) {
        Log.d("WidgetProvider", message)
    }

    /**
     * 某个WidgetProvider的子类
     */
    abstract fun getWidgetClass(): Class<*>

    /**
     * Every callback calls this again rather than caching it. Its widgetTag serves both as the
     * custom refresh action and as the key passed to WidgetHelper.
     */
    abstract fun getUpdater(): WidgetUpdater


    /**
     * 是否启用Widget的生命周期方法(即onDeleted,onEnabled)
     *
     */
    open fun isLifecycleEnabled(): Boolean {
        return true
    }

    /**
     * Runs after the standard dispatch in onReceive. Only date change, screen on and the updater's
     * own tag redraw all widgets; any other action is only logged.
     */
    open fun handleAction(context: Context, action: String) {
        log("WidgetProvider(${ getWidgetClass().simpleName}) onReceive: $action")
        // 数据改变，日期改变，屏幕亮起时刷新一下界面
        if (action == Intent.ACTION_DATE_CHANGED || action == Intent.ACTION_SCREEN_ON
            || action == getUpdater().widgetTag
        ) {
            getUpdater().updateAllWidgets(context)
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // With null options nothing is redrawn. The four sizes are only logged, and updateWidget
        // receives just the widget id.
        if (newOptions != null) {
            val minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
            val minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            val maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
            log(
                "WidgetProvider(${ getWidgetClass().simpleName}) onAppWidgetOptionsChanged() minWidth = ${minWidth}, " +
                        "maxWidth = ${maxWidth}, minHeight = ${minHeight}, maxHeight = ${maxHeight}"
            )
            getUpdater().updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray) {
        log("WidgetProvider(${ getWidgetClass().simpleName}) onDeleted: 被删除时调用")
        // Skipped when lifecycle handling is off or the context is null; super.onDeleted runs in
        // every case.
        if (isLifecycleEnabled() && context != null) {
            WidgetHelper.onWidgetDeleted(context, getWidgetClass(), getUpdater().widgetTag)
        }
        super.onDeleted(context, appWidgetIds)
    }

    override fun onDisabled(context: Context?) {
        log("WidgetProvider(${ getWidgetClass().simpleName}) onDisabled: 最后一个Widget被删除时调用")
    }

    override fun onEnabled(context: Context?) {
        log("WidgetProvider(${ getWidgetClass().simpleName}) onEnabled: 第一次被添加创建时调用")
        // A failure in WidgetHelper is caught and logged, so it does not escape the broadcast.
        try {
            if (isLifecycleEnabled() && context != null) {
                WidgetHelper.onWidgetEnabled(context, getWidgetClass(), getUpdater().widgetTag)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            log("WidgetProvider(${ getWidgetClass().simpleName}) onEnabled: $e")
        }

    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Broadcasts without an action reach only super, never handleAction.
        intent.action?.also { handleAction(context, it) }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        log("WidgetProvider(${ getWidgetClass().simpleName}) onUpdate: Widget 更新时被调用 $appWidgetIds")
        // Each widget id is drawn separately; an empty array draws nothing.
        for (appWidgetId in appWidgetIds) {
            getUpdater().updateWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
