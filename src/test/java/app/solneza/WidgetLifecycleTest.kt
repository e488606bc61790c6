/*
 * Drives SignWidgetProvider.onReceive directly with widget broadcasts. Through Robolectric's
 * AlarmManager shadow, it checks that the daily alarm stays only while a sign widget remains. It
 * also checks that the update action or a date change redraws from the stored sign.
 */
package app.solneza

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import com.blankj.utilcode.util.SPUtils
import com.valdelor.diary.widget.sign.SignWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testhost.FlutterHost
import testhost.placeWidget
import testhost.shown

@RunWith(RobolectricTestRunner::class)
class WidgetLifecycleTest {

    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val provider = SignWidgetProvider()
    /**
     * The same action SignSolneZaUpdater returns as its widgetTag.
     */
    private val tag = "com.valdelor.diary.widget.SIGN_WIDGET_UPDATE"

    init {
        FlutterHost()
    }

    private fun deleted(id: Int) = Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)

    @Test
    fun enablingSetsTheDailyAlarmAndDeletingTheLastWidgetCancelsIt() {
        // Enabling schedules exactly one repeating alarm with a one-day interval; its intent
        // carries the tag and targets the provider class.
        provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))

        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        assertEquals(tag, shadowOf(alarm.operation).savedIntent.action)
        assertEquals(SignWidgetProvider::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        // No widget is placed in this test, so the deletion leaves none and the alarm is
        // cancelled.
        provider.onReceive(app, deleted(41))
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
    }

    @Test
    fun deletingOneOfSeveralWidgetsKeepsTheAlarm() {
        placeWidget(SignWidgetProvider::class.java)
        provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        provider.onReceive(app, deleted(41))
        // The placed widget remains after the deletion, so the one alarm stays.
        assertEquals(tag, shadowOf(alarms.scheduledAlarms.single().operation).savedIntent.action)
    }

    @Test
    fun theTagOrADateChangeRedraws() {
        val id = placeWidget(SignWidgetProvider::class.java)
        SPUtils.getInstance().put("sign", "After the tag")
        // The tag action redraws from whatever sign is stored at that moment.
        provider.onReceive(app, Intent(tag))
        assertEquals("After the tag", shown(id).second)

        SPUtils.getInstance().put("sign", "After midnight")
        // A date change redraws the same way.
        provider.onReceive(app, Intent(Intent.ACTION_DATE_CHANGED))
        assertEquals("After midnight", shown(id).second)
    }

    @Test
    fun aWidgetWhoseSizeIsUnknownIsSkipped() {
        // Without size options the provider skips the widget, so both texts stay empty.
        val id = placeWidget(SignWidgetProvider::class.java, withSize = false)
        SPUtils.getInstance().put("sign", "Never drawn")
        provider.onReceive(app, Intent(tag))
        assertEquals("" to "", shown(id))
    }
}
