package example

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import app.solneza.SolneZaPlugin
import app.solneza.WidgetLayout
import app.solneza.WidgetResourceIds
import com.valdelor.diary.widget.random.RandomWidgetProvider
import com.valdelor.diary.widget.sign.SignWidgetProvider
import com.valdelor.diary.widget.thatday.ThatDayWidgetProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import welterex.WelteRexPlugin
import java.util.Calendar

/**
 * The start: plays the two hosts, a launcher (Robolectric's app widget manager) and the Flutter
 * side (the engine stand-in), around the plug-ins and widgets, and prints what comes back.
 * Run: mvn -B test -Dtest=WidgetsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class WidgetsExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val manager = AppWidgetManager.getInstance(app)
        val launcher = shadowOf(manager)
        val size = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 140)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200)
        }
        val widgets = listOf(SignWidgetProvider::class.java, ThatDayWidgetProvider::class.java, RandomWidgetProvider::class.java)
            .associateWith { launcher.createWidget(it, WidgetLayout.layout).also { id -> manager.updateAppWidgetOptions(id, size) } }

        val messenger = BinaryMessenger { channel, call -> println("$channel -> Flutter: ${call.method} ${call.arguments}") }
        val engine = FlutterPlugin.FlutterPluginBinding(app, messenger)
        val diaryWidget = SolneZaPlugin().apply { onAttachedToEngine(engine) }
        WelteRexPlugin().onAttachedToEngine(engine)

        val shared = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared before Flutter was ready")
        val activity = Robolectric.buildActivity(Activity::class.java, shared).setup().get()
        diaryWidget.onAttachedToActivity(object : ActivityPluginBinding {
            override fun getActivity(): Activity = activity
            override fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) {}
            override fun removeOnNewIntentListener(listener: PluginRegistry.NewIntentListener) {}
        })

        fun send(channel: String, method: String, arguments: Any?) =
            messenger.send(channel, method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) = println("$channel $method -> $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("$channel $method -> error $errorCode $errorMessage")
                override fun notImplemented() = println("$channel $method -> not implemented")
            })

        fun diary(id: String, content: String, datetime: Long) = JSONObject().put("id", id).put("content", content)
            .put("datetime", datetime).put("image", "").put("mood", "calm").put("star", 4.0).toString()

        send("diary_widget", "getAllIntent", null)
        send("diary_widget", "initHandleIntent", null)
        send("diary_widget", "updateSign", hashMapOf("sign" to "Write a line a day"))
        send("diary_widget", "updateRandomDiary", hashMapOf("diary" to JSONArray()
            .put(diary("r1", "Walked by the river", 1_700_000_000_000))
            .put(diary("r2", "Baked bread", 1_710_000_000_000)).toString()))
        val yearsAgo = Calendar.getInstance().apply { add(Calendar.YEAR, -4) }.timeInMillis
        send("diary_widget", "updateThatDayDiary", hashMapOf("diary" to JSONArray()
            .put(JSONObject().put("date", yearsAgo).put("diary", diary("t1", "Four years ago today", yearsAgo)).toString()).toString()))
        send("diary_widget", "someOtherMethod", null)
        diaryWidget.onNewIntent(Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "Selected after start"))

        send("tt_common", "getPlatformVersion", null)
        send("tt_common", "getDefaultFont", null)
        send("tt_common", "updateIcon", hashMapOf("enableIcon" to "IconRed", "icons" to listOf("IconBlue")))
        send("tt_common", "someOtherMethod", null)

        shadowOf(Looper.getMainLooper()).idle()
        for ((provider, id) in widgets) {
            val view = launcher.getViewFor(id)
            val date = view.findViewById<TextView>(WidgetResourceIds.dateId)!!.text
            val content = view.findViewById<TextView>(WidgetResourceIds.contentId)!!.text
            println("${provider.simpleName} #$id shows: $date | $content")
        }
    }
}
