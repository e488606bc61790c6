/*
 * Checks how SolneZaPlugin turns an activity's intents into a schema and a list of contents on the
 * diary_widget channel. Until Flutter calls initHandleIntent, the launching intent is held and
 * handed out once by getAllIntent. After that call, each onNewIntent is pushed at once as a
 * handleIntent call, which FlutterHost records. MediaFiles answers content Uri queries, so shared
 * streams arrive as file paths.
 */
package app.solneza

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testhost.FlutterHost

@RunWith(RobolectricTestRunner::class)
class SolneZaPluginIntentTest {

    /** The media store's part: a file path for each content Uri. */
    class MediaFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query returns one row whose _data is /storage/ plus the Uri's last segment, so the
         * cat.jpg Uri becomes /storage/cat.jpg.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf("/storage/${uri.lastPathSegment}")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    private val host = FlutterHost()
    /**
     * The plugin is attached to the engine at construction, so channel calls reach it before any
     * activity exists.
     */
    private val plugin = SolneZaPlugin().apply { onAttachedToEngine(host.binding) }

    init {
        // The authority matches the content Uris the tests share.
        Robolectric.setupContentProvider(MediaFiles::class.java, "media.test")
        host.call("diary_widget", "getAllIntent")
    }

    /**
     * The activity is built but not created. The binding ignores listener registration, so later
     * intents reach the plugin only through direct onNewIntent calls.
     */
    private fun launchWith(intent: Intent) {
        val activity = Robolectric.buildActivity(Activity::class.java, intent).get()
        plugin.onAttachedToActivity(object : ActivityPluginBinding {
            override fun getActivity(): Activity = activity
            override fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) {}
            override fun removeOnNewIntentListener(listener: PluginRegistry.NewIntentListener) {}
        })
    }

    private fun schema(method: String) = "myapp://widget.example/app?method=$method"

    /**
     * Lists each recorded Flutter call as its method name and arguments, with the map in its
     * toString form.
     */
    private fun handled() = host.invoked.map { "${it.method} ${it.arguments}" }

    @Test
    fun beforeInitHandleIntentASharedTextWaitsForOneGetAllIntent() {
        launchWith(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "A line worth keeping"))

        // Before initHandleIntent nothing is pushed; the shared text waits for getAllIntent.
        assertEquals(emptyList<String>(), handled())
        assertEquals(mapOf("schema" to schema("addText"), "contents" to listOf("A line worth keeping")),
            host.call("diary_widget", "getAllIntent"))
        // A second call finds nothing: the held intent is handed out once, then replaced by an
        // empty schema and list.
        assertEquals(mapOf("schema" to "", "contents" to emptyList<String>()), host.call("diary_widget", "getAllIntent"))
    }

    @Test
    fun afterInitHandleIntentSharedContentGoesToFlutter() {
        host.call("diary_widget", "initHandleIntent")
        // ACTION_PROCESS_TEXT also maps to addText, with the selected text as the one content.
        plugin.onNewIntent(Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "Selected words"))
        // A single shared image becomes addImages, with its path resolved through MediaFiles.
        plugin.onNewIntent(Intent(Intent.ACTION_SEND).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media.test/images/cat.jpg")))
        // A multiple send of fonts becomes one addFonts call, with both paths in the order given.
        plugin.onNewIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("font/ttf").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
            arrayListOf(Uri.parse("content://media.test/files/a.ttf"), Uri.parse("content://media.test/files/b.ttf"))))

        assertEquals(listOf(
            "handleIntent {schema=${schema("addText")}, contents=[Selected words]}",
            "handleIntent {schema=${schema("addImages")}, contents=[/storage/cat.jpg]}",
            "handleIntent {schema=${schema("addFonts")}, contents=[/storage/a.ttf, /storage/b.ttf]}"
        ), handled())
    }

    @Test
    fun aDeepLinkPassesItsUriAndAPlainLaunchSendsNothing() {
        launchWith(Intent(Intent.ACTION_MAIN))
        // A plain launch leaves the empty schema and list.
        assertEquals(mapOf("schema" to "", "contents" to emptyList<String>()), host.call("diary_widget", "getAllIntent"))

        host.call("diary_widget", "initHandleIntent")
        // An intent the plugin does not handle answers false and pushes nothing.
        assertFalse(plugin.onNewIntent(Intent(Intent.ACTION_MAIN)))
        plugin.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("oneleaf://leafdiary.com/app?method=openInDate")))

        // A view intent pushes its data Uri as the schema, with no contents key at all.
        assertEquals(listOf("handleIntent {schema=oneleaf://leafdiary.com/app?method=openInDate}"), handled())
    }
}
