/*
 * Exposes a Flutter method channel named tt_common that answers platform-version, default-font and
 * icon-switching requests by delegating to FontHelper and IconHelper. onAttachedToEngine must run
 * first, since it creates the channel and stores the application context that updateIcon needs.
 * onDetachedFromEngine unhooks the handler. Unknown method names get notImplemented.
 */
package welterex

import android.content.Context
import android.os.Build
import android.util.Log
import helpers.FontHelper
import helpers.IconHelper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** WelteRexPlugin */
class WelteRexPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  private lateinit var context: Context

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "tt_common")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${Build.VERSION.RELEASE}")
      }
      "getDefaultFont" -> {
        result.success(FontHelper.getDefaultFont())
      }
      "updateIcon" -> {
        // Any argument that is not a HashMap gets a false reply, and no component is changed.
        val args = call.arguments as? HashMap<*, *>
        var success = false
        if (args != null) {
          val enableIcon = args["enableIcon"] as String
          val icons = args["icons"] as List<*>

          Log.d(TAG, "onMethodCall: updateIcon, $enableIcon, $icons")

          // Every listed icon is disabled before enableIcon is enabled. So if icons is [A, B] and
          // enableIcon is B, then B is turned off, then back on, and ends enabled. Entries that
          // are not Strings are skipped.
          for (icon in icons) {
            if (icon is String) {
              IconHelper.updateAlias(context, icon, false)
            }
          }

          IconHelper.updateAlias(context, enableIcon, true)
          success = true
        }

        result.success(success)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  companion object {
    private const val TAG = "WelteRexPlugin"
  }
}
