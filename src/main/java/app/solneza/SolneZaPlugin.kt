/*
 * Connects the "diary_widget" Flutter method channel with home-screen widgets and with incoming
 * Android intents. Calls from Dart validate or parse a JSON argument, store it in SPUtils under a
 * fixed key, and then ask the three widget updaters to redraw. Intents that arrive at activity
 * attach, or later as new intents, are reduced to a schema string plus a list of texts or file
 * paths. Until Dart calls "initHandleIntent", that result is parked in companion fields for
 * "getAllIntent" to collect. After that call, it is pushed to Dart with
 * invokeMethod("handleIntent").
 */
package app.solneza

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import app.diary.data.Clock
import app.diary.data.DiaryJsonParser
import app.widget.random.RandomSolneZaUpdater
import app.widget.thatday.ThatDaySolneZaUpdater
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.valdelor.diary.widget.model.CurRandomDiary
import com.valdelor.diary.widget.model.WidgetColorConfig
import com.valdelor.diary.widget.model.WidgetConfig
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry
import signwidget.SignSolneZaUpdater

/**
 * Bridges the "diary_widget" channel: it stores widget data sent from Flutter in SPUtils and
 * refreshes every widget, and it passes share or process-text intents back to Flutter.
 */
class SolneZaPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.NewIntentListener {

    /**
     * Assigned in onAttachedToEngine; handleIntent only uses it once hotStart is set, which needs
     * a method call and so an attached channel.
     */
    private lateinit var channel: MethodChannel
    /**
     * Application context, used for content-resolver queries and for every widget refresh.
     */
    private lateinit var context: Context
    // Set once the Flutter side is ready to receive intents directly.
    private var hotStart = false
    /**
     * Kept only so the new-intent listener can be removed again on detach.
     */
    private var activityBinding: ActivityPluginBinding? = null

    companion object {
        /**
         * Lives in the companion, so it is shared by every plugin instance in the process. It
         * holds just the latest uncollected intent, because each cold handleIntent overwrites it.
         */
        private var cachedSchema: String = ""
        /**
         * Paths or texts belonging to cachedSchema; it is cleared before each refill, so it never
         * mixes two intents.
         */
        private val cachedContents: MutableList<String> = arrayListOf()
    }


    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Dart must use the same channel name for both directions, including the "handleIntent"
        // callback.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "diary_widget")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        logDebug("method ${call.method}: arg: ${call.arguments}")

        when (call.method) {
            "initHandleIntent" -> {
                hotStart = true
                result.success(true)
            }

            "updateRandomDiary" -> {
                // The cast sits outside the try, so a non-map argument throws instead of reaching
                // result.success.
                val arg = call.arguments as Map<*, *>
                // A missing key, a non-string value or an empty string skips all storage, yet the
                // call still answers true.
                arg["diary"]?.let { json ->
                    if (json is String && json.isNotEmpty()) {
                        try {
                            val diaries = DiaryJsonParser.parseDiaries(json)
                            if (diaries.isNotEmpty()) {
                                // Pairs the current time with one picked diary: a single-element
                                // list yields that element, and a longer list yields a random one.
                                val curRandomDiary = CurRandomDiary(
                                    Clock.now(),
                                    if (diaries.size == 1) {
                                        diaries.first()
                                    } else {
                                        diaries.random()
                                    }
                                )
                                // The picked diary and the whole parsed list go under two separate
                                // keys, each serialized back to JSON by Gson.
                                SPUtils.getInstance().put(
                                    "cur_random_diary",
                                    GsonUtils.toJson(curRandomDiary)
                                )
                                SPUtils.getInstance().put(
                                    "random_diary",
                                    GsonUtils.toJson(diaries)
                                )
                            }
                            // Runs even when parsing gave an empty list; in that case, the values
                            // stored earlier stay and the widgets redraw from them.
                            logDebug("updateRandomDiary: diaries: $diaries")
                            refreshWidgets()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                result.success(true)
            }

            "updateThatDayDiary" -> {
                val arg = call.arguments as Map<*, *>
                val json = arg["diary"] as? String
                logDebug("updateThatDayDiary: json: $json")
                if (!json.isNullOrEmpty()) {
                    try {
                        // The parsed result is only logged; it acts as a check, because the raw
                        // json string is what gets stored. A parse exception jumps to the catch,
                        // so nothing is saved or refreshed.
                        val diaries = DiaryJsonParser.parseThisDayThatYears(json)
                        logDebug("updateThatDayDiary: diaries: $diaries")
                        SPUtils.getInstance().put("this_day_that_year_diary", json)
                        refreshWidgets()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                result.success(true)
            }

            "updateSign" -> {
                val arg = call.arguments as Map<*, *>
                arg["sign"]?.let { json ->
                    if (json is String && json.isNotEmpty()) {
                        // Stored verbatim with no parsing, unlike the other update branches.
                        SPUtils.getInstance().put("sign", json)
                        refreshWidgets()
                    }
                }
                result.success(true)
            }

            "updateWidgetConfig" -> {
                val arg = call.arguments as Map<*, *>
                arg["config"]?.let { json ->
                    if (json is String && json.isNotEmpty()) {
                        try {
                            // Round-tripping through WidgetConfig means the stored JSON is Gson's
                            // re-serialization of that class. A parse failure lands in the catch
                            // and leaves the previous value in place.
                            val config = GsonUtils.fromJson(
                                json,
                                WidgetConfig::class.java
                            )
                            SPUtils.getInstance().put("widget_config", GsonUtils.toJson(config))
                            refreshWidgets()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                result.success(true)
            }

            "updateColorConfig" -> {
                val arg = call.arguments as Map<*, *>
                arg["color"]?.let { json ->
                    if (json is String && json.isNotEmpty()) {
                        try {
                            // Same round-trip as for the widget config, but through
                            // WidgetColorConfig and its own key.
                            val config = GsonUtils.fromJson(
                                json,
                                WidgetColorConfig::class.java
                            )
                            SPUtils.getInstance().put("widget_color_config", GsonUtils.toJson(config))
                            refreshWidgets()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                result.success(true)
            }

            "getAllIntent" -> {
                // Hands Dart whatever a cold-start intent cached, then empties the cache so it is
                // delivered once. For example, a share before init is returned by the first call,
                // and a second call returns "" and an empty list.
                val map = HashMap<String, Any?>()
                map["schema"] = cachedSchema
                map["contents"] = cachedContents
                logDebug("getAllIntent: $map")
                result.success(map)
                cachedContents.clear()
                cachedSchema = ""
            }

            else -> {
                // Any unrecognized method answers success with the Android release string instead
                // of notImplemented.
                result.success("Android ${Build.VERSION.RELEASE}")
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Handles the intent that launched the activity, then registers for intents that arrive while
     * it is running.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        val intent = binding.activity.intent
        handleIntent(intent)
        binding.addOnNewIntentListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Unregisters from the old binding so a recreated activity does not deliver intents to a
        // stale listener.
        activityBinding?.removeOnNewIntentListener(this)
        activityBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
        // After a configuration change, the activity's current intent is run through handleIntent
        // again.
        val intent = binding.activity.intent
        handleIntent(intent)
        binding.addOnNewIntentListener(this)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeOnNewIntentListener(this)
        activityBinding = null
    }

    override fun onNewIntent(intent: Intent): Boolean {
        // Returning true tells the Flutter embedding that this plugin consumed the intent.
        return handleIntent(intent)
    }

    /**
     * Asks the content resolver for the image DATA column of the uri and reads the first row. It
     * returns null on a null cursor, no rows, or any exception, and the finally block closes the
     * cursor on every path, including the early return.
     */
    private fun getImagePath(uri: Uri): String? {
        var cursor: Cursor? = null
        try {
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            cursor = context.contentResolver.query(uri, projection, null, null, null)
            if (cursor?.moveToFirst() == true) {
                val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                return cursor.getString(columnIndex)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * Same lookup as getImagePath, but with the Files DATA column; it serves fonts and the logging
     * of unrecognized streams.
     */
    private fun getFilePath(uri: Uri): String? {
        var cursor: Cursor? = null
        try {
            val projection = arrayOf(MediaStore.Files.FileColumns.DATA)
            cursor = context.contentResolver.query(uri, projection, null, null, null)
            if (cursor?.moveToFirst() == true) {
                val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
                return cursor.getString(columnIndex)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * Turns a shared or processed-text intent into a schema and its contents.
     * They go straight to Flutter once it is ready, otherwise they are cached for "getAllIntent".
     */
    private fun handleIntent(intent: Intent): Boolean {
        var schema: String? = ""
        val action = intent.action
        val type = intent.type
        // Collected texts or file paths; sent or cached only alongside a non-empty schema.
        val mTempContent: MutableList<String> = arrayListOf()
        // Stays empty unless some content was recognized, and then the schema falls back to the
        // intent's data uri.
        var method: String = ""
        when (action) {
            Intent.ACTION_SEND -> {
                if ("text/plain" == type) {
                    // A text share without EXTRA_TEXT returns false at once, skipping the data-uri
                    // fallback below.
                    val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return false
                    method = "addText"
                    mTempContent.add(sharedText)
                    LogUtils.i("sharedText: $sharedText")
                } else if (type?.startsWith("image/") == true) {
                    val imageUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                    imageUri?.let {
                        val imagePath = getImagePath(it)
                        if (!imagePath.isNullOrEmpty()) {
                            mTempContent.add(imagePath)
                            method = "addImages"
                        }
                        LogUtils.i("imageUri: $it $imagePath")
                    }
                } else if (type == "font/ttf") {
                    val fontUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                    fontUri?.let {
                        val fontPath = getFilePath(it)
                        if (fontPath != null) {
                            if (fontPath.isNotEmpty()) {
                                mTempContent.add(fontPath)
                                method = "addFonts"
                            }
                            LogUtils.i("imageUri: $it $fontPath")
                        }
                    }
                } else {
                    // Other single-stream types are only logged, so method stays empty and only a
                    // data uri can give this intent a schema.
                    val streamUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                    streamUri?.let {
                        LogUtils.i(
                            "action: $action, type: $type unhandled uri: $it path: ${getFilePath(it)})}"
                        )
                    }
                }
            }

            Intent.ACTION_SEND_MULTIPLE -> {
                // Multiple images are taken only for exactly "image/jpeg", whereas a single share
                // accepts any "image/" subtype.
                if (type == "image/jpeg") {
                    intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)?.let { uris ->
                        LogUtils.i("EXTRA_STREAM: $uris")
                        for (uri in uris) {
                            if (uri is Uri) {
                                val imagePath = getImagePath(uri)
                                if (!imagePath.isNullOrEmpty()) {
                                    mTempContent.add(imagePath)
                                }
                                LogUtils.i("imageUri: $uri $imagePath")
                            }
                            // The method is set as soon as one path has been collected. For
                            // example, with three uris where the first resolves to null, it is set
                            // after the second.
                            if (mTempContent.isNotEmpty()) {
                                method = "addImages"
                            }
                        }
                    }
                } else if (type == "font/ttf") {
                    intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)?.let { uris ->
                        LogUtils.i("EXTRA_STREAM: $uris")
                        for (uri in uris) {
                            if (uri is Uri) {
                                val fontPath = getFilePath(uri)
                                if (!fontPath.isNullOrEmpty()) {
                                    mTempContent.add(fontPath)
                                }
                                LogUtils.i("imageUri: $uri $fontPath")
                            }
                            if (mTempContent.isNotEmpty()) {
                                method = "addFonts"
                            }
                        }
                    }
                }
            }

            Intent.ACTION_PROCESS_TEXT -> {
                // Text selected in another app through the process-text menu is handled exactly
                // like a plain-text share.
                val selectedText = intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT) ?: return false
                method = "addText"
                mTempContent.add(selectedText)
                LogUtils.i("text: $selectedText")
            }

        }
        val schemaUri = intent.data
        // A recognized share becomes the app's fixed uri with ?method=addText, addImages or
        // addFonts. Otherwise the intent's data uri is used as a string, and with neither, schema
        // is null and the method returns false.
        schema = if (method.isNotEmpty()) {
            "myapp://widget.example/app?method=$method"
        } else {
            schemaUri?.toString()
        }

        logDebug("handleSchema uri = $schemaUri or $schema 热启动 = $hotStart action = $action type = $type method = $method mTempContent = $mTempContent")

        if (schema.isNullOrEmpty()) {
            return false
        }

        // Once Dart has called "initHandleIntent", the intent goes straight to it, and "contents"
        // is left out when nothing was collected.
        if (hotStart) {
            val map = HashMap<String, Any?>()
            map["schema"] = schema
            if (method.isNotEmpty() && mTempContent.isNotEmpty()) {
                map["contents"] = mTempContent
            }
            channel.invokeMethod("handleIntent", map)
        } else {
            // On a cold start, this replaces any earlier intent that Dart has not yet collected.
            cachedSchema = schema
            cachedContents.clear()
            cachedContents.addAll(mTempContent)
        }
        return true
    }

    /**
     * Every stored change redraws all three widget families, not just the one whose data changed.
     */
    private fun refreshWidgets() {
        SignSolneZaUpdater.instance.updateAllWidgets(context)
        RandomSolneZaUpdater.instance.updateAllWidgets(context)
        ThatDaySolneZaUpdater.instance.updateAllWidgets(context)
    }

    private fun logDebug(log: String) {
        // All plugin logs share the "SolneZaPlugin" tag with a "log: " prefix.
        Log.d("SolneZaPlugin", "log: $log")
    }
}
