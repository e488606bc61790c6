/*
 * Helpers shared by the plug-in and widget tests. FlutterHost passes a recording messenger to a
 * FlutterPluginBinding, so a plug-in attached with it registers its channels there, and call()
 * returns one call's reply as a plain value. placeWidget, widgetView and shown drive Robolectric's
 * AppWidgetManager shadow: they create a widget, may give it size options, and read its TextViews
 * after the main looper has run. diaryJson builds the JSON for one diary entry.
 */
package testhost

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.solneza.WidgetLayout
import app.solneza.WidgetResourceIds
import com.blankj.utilcode.util.SPUtils
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Flutter side for tests: sends calls to channels and records what plug-ins invoke. */
class FlutterHost {
    val invoked = mutableListOf<MethodCall>()
    /**
     * Each MethodCall a plug-in sends with invokeMethod is appended here, and the channel name is
     * dropped.
     */
    val messenger = BinaryMessenger { _, call -> invoked += call }
    val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)

    init {
        // utilcode keeps its preferences object across Robolectric's tests.
        SPUtils.getInstance().clear()
    }

    /** The reply to one call: its value, "error CODE" or NOT_IMPLEMENTED. */
    fun call(channel: String, method: String, arguments: Any? = null): Any? {
        // The reply is read as soon as send returns. So only a handler that replies synchronously
        // is seen; a posted reply leaves null.
        var reply: Any? = null
        messenger.send(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            // Only the code is kept, so code E comes back as "error E".
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
            override fun notImplemented() { reply = NOT_IMPLEMENTED }
        })
        return reply
    }

    companion object {
        const val NOT_IMPLEMENTED = "notImplemented"
    }
}

/** Places a widget as a launcher does, with its size options unless told otherwise. */
fun placeWidget(provider: Class<out AppWidgetProvider>, withSize: Boolean = true): Int {
    val manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())
    val id = shadowOf(manager).createWidget(provider, WidgetLayout.layout)
    if (withSize) {
        // The bounds are in dp: 300 to 400 wide and 140 to 200 tall. With withSize false, no size
        // options are set.
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 140)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200)
        })
    }
    return id
}

fun widgetView(id: Int): View {
    // Idling first runs work posted to the main looper, so the view reflects the latest update.
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id)
}

/** The date line and the text a placed widget shows. */
fun shown(id: Int): Pair<String, String> {
    val view = widgetView(id)
    // The !! makes the test fail at once if the layout lacks either id.
    return view.findViewById<TextView>(WidgetResourceIds.dateId)!!.text.toString() to
        view.findViewById<TextView>(WidgetResourceIds.contentId)!!.text.toString()
}

/**
 * mood is always calm and star 4.0, so only id, content, datetime and image differ between
 * entries.
 */
fun diaryJson(id: String, content: String, datetime: Long, image: String = ""): String =
    JSONObject().put("id", id).put("content", content).put("datetime", datetime)
        .put("image", image).put("mood", "calm").put("star", 4.0).toString()
