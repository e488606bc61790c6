/*
 * Redraws sign widgets through the shared SolneZaUpdater flow, with one instance reached through
 * the companion's instance field, which @JvmField exposes to Java as a static field. widgetTag and
 * widgetClasses return this widget's action string and its single provider class. updateWidgets
 * runs the base implementation first, then fills a new RemoteViews on WidgetLayout.layout.
 */
package signwidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import app.solneza.SolneZaUpdater
import app.solneza.WidgetLayout
import com.valdelor.diary.widget.sign.SignWidgetProvider

/** Draws the sign widget: no diary, so updateSolneZa shows the stored "sign" or its default line. */
class SignSolneZaUpdater private constructor() : SolneZaUpdater() {
    override val widgetTag: String
        get() = SIGN_WIDGET_UPDATE

    override val widgetClasses: ArrayList<Class<*>>
        get() = arrayListOf(SignWidgetProvider::class.java)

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
        // The diary argument is null, and only minWidth of the four sizes is passed on; a fresh
        // RemoteViews is built on every call.
        updateSolneZa(context, appWidgetManager, views, null, true, appWidgetId, minWidth)
    }

    companion object {
        /**
         * WidgetLifecycleTest sends this exact action to force a redraw, and finds it on the daily
         * alarm's intent.
         */
        private const val SIGN_WIDGET_UPDATE = "com.valdelor.diary.widget.SIGN_WIDGET_UPDATE"

        @JvmField
        val instance: SignSolneZaUpdater = SignSolneZaUpdater()
    }
}
