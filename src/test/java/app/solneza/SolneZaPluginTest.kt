/*
 * Sends the diary_widget channel methods to a freshly attached SolneZaPlugin and checks what lands
 * in the preferences and on placed widgets. placeWidget adds a widget of the given provider and
 * returns its id. shown gives that widget's date and content texts as a pair, and widgetView gives
 * its current views. The preferences are the default SPUtils instance the plugin writes. Methods
 * that take data answer true even when they store nothing.
 */
package app.solneza

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.diary.data.Clock
import app.widget.random.RandomSolneZaUpdater
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SizeUtils
import com.valdelor.diary.widget.model.CurRandomDiary
import com.valdelor.diary.widget.model.WidgetColorConfig
import com.valdelor.diary.widget.model.WidgetConfig
import com.valdelor.diary.widget.random.RandomWidgetProvider
import com.valdelor.diary.widget.sign.SignWidgetProvider
import com.valdelor.diary.widget.thatday.ThatDayWidgetProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import testhost.FlutterHost
import testhost.diaryJson
import testhost.placeWidget
import testhost.shown
import testhost.widgetView
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SolneZaPluginTest {

    private val host = FlutterHost()
    private val prefs = SPUtils.getInstance()

    init {
        SolneZaPlugin().onAttachedToEngine(host.binding)
    }

    private fun call(method: String, arguments: Any?) = host.call("diary_widget", method, arguments)

    @Test
    fun updateSignShowsTheSentTextOrTheDefaultLine() {
        val id = placeWidget(SignWidgetProvider::class.java)
        // Before any updateSign call, the widget shows the default line.
        assertEquals("一叶落而知天下秋", shown(id).second)

        // The answer is true, and the placed widget is redrawn at once with the new text.
        assertEquals(true, call("updateSign", hashMapOf("sign" to "Write a line a day")))
        assertEquals("Write a line a day", shown(id).second)
    }

    @Test
    fun updateRandomDiaryStoresBothAndKeepsOnePickForTheDay() {
        val id = placeWidget(RandomWidgetProvider::class.java)
        val diaries = JSONArray().put(diaryJson("r1", "Walked by the river", 1_700_000_000_000))
            .put(diaryJson("r2", "Baked bread", 1_710_000_000_000)).toString()

        assertEquals(true, call("updateRandomDiary", hashMapOf("diary" to diaries)))

        // The diaries are stored under random_diary in the order they were sent.
        assertEquals(listOf("r1", "r2"), JSONArray(prefs.getString("random_diary")).let { stored ->
            (0 until stored.length()).map { stored.getJSONObject(it).getString("id") }
        })
        val (date, content) = shown(id)
        assertTrue(content, content in listOf("Walked by the river", "Baked bread"))
        // The date text ends in yyyy-MM-dd HH:mm:ss after a leading part.
        assertTrue(date, Regex(".* \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d").matches(date))
        // The pick is stored with Clock.today() as its date.
        assertEquals(Clock.today(), GsonUtils.fromJson(prefs.getString("cur_random_diary"), CurRandomDiary::class.java).date)
        // With two diaries, twelve independent random picks would all match the first by chance
        // only 1 time in 2^12 = 4096. The same content every time therefore shows that the day's
        // pick is reused.
        repeat(12) {
            RandomSolneZaUpdater.instance.updateAllWidgets(RuntimeEnvironment.getApplication())
            assertEquals(content, shown(id).second)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aDiaryImageIsLoadedIntoTheWidgetByGlide() {
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "photo.png")
        // Writes a 90 by 90 red PNG in the cache directory; the diary's image path points to it.
        photo.outputStream().use {
            Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val id = placeWidget(RandomWidgetProvider::class.java)
        call("updateRandomDiary", hashMapOf("diary" to JSONArray().put(diaryJson("p1", "With a photo", 1_700_000_000_000, photo.path)).toString()))

        var image = widgetView(id).findViewById<ImageView>(WidgetResourceIds.imageId)!!
        // The image view is visible before Glide delivers the bitmap, which arrives later.
        assertEquals(View.VISIBLE, image.visibility)
        // Polls up to 500 times at 20 ms, about 10 s in all, reading the widget's views again each
        // time because a redraw replaces them.
        for (wait in 0 until 500) {
            if (image.drawable != null) break
            Thread.sleep(20)
            image = widgetView(id).findViewById(WidgetResourceIds.imageId)!!
        }
        // A third of the widget's minimum width, 300.
        assertEquals(100, (image.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun anEmptyOrMissingRandomDiaryStoresNothingAndStillAnswersTrue() {
        // An empty string and a missing diary key both answer true.
        assertEquals(true, call("updateRandomDiary", hashMapOf("diary" to "")))
        assertEquals(true, call("updateRandomDiary", hashMapOf<String, Any>()))
        assertFalse(prefs.contains("random_diary"))
        assertFalse(prefs.contains("cur_random_diary"))
    }

    @Test
    fun updateThatDayDiaryShowsTheDiaryOfTodaysMonthAndDay() {
        val id = placeWidget(ThatDayWidgetProvider::class.java)
        // Four years back keeps the month and day, 29 February included.
        val yearsAgo = Calendar.getInstance().apply { add(Calendar.YEAR, -4) }.timeInMillis
        // Two years back and 40 days on gives a month and day different from today's, so this
        // entry must be passed over.
        val otherDay = Calendar.getInstance().apply { add(Calendar.YEAR, -2); add(Calendar.DAY_OF_YEAR, 40) }.timeInMillis
        fun entry(date: Long, id: String, content: String) =
            JSONObject().put("date", date).put("diary", diaryJson(id, content, date)).toString()

        // The non-matching entry comes first, so the widget cannot simply show the first element.
        val json = JSONArray().put(entry(otherDay, "t0", "Another day")).put(entry(yearsAgo, "t1", "Four years ago today")).toString()
        assertEquals(true, call("updateThatDayDiary", hashMapOf("diary" to json)))

        assertEquals("Four years ago today", shown(id).second)
        // The stored value is the sent text unchanged, not a re-encoding.
        assertEquals(json, prefs.getString("this_day_that_year_diary"))
    }

    @Test
    fun invalidThatDayJsonStoresNothing() {
        // Text that is not JSON still answers true but is never stored, so parsing comes before
        // storing.
        assertEquals(true, call("updateThatDayDiary", hashMapOf("diary" to "[not json")))
        assertFalse(prefs.contains("this_day_that_year_diary"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun configsKeepOnlyTheirFieldsAndTheThemeColoursReachTheWidget() {
        val id = placeWidget(SignWidgetProvider::class.java)

        // Unknown keys such as extra and stray are dropped: the stored text equals Gson's output
        // for the config classes built from the known fields only.
        call("updateWidgetConfig", hashMapOf("config" to """{"followAppTheme":true,"showMood":false,"extra":1}"""))
        call("updateColorConfig", hashMapOf("color" to """{"card":"#FF112233","onCard":"#FFEEDDCC","stray":"x"}"""))

        assertEquals(GsonUtils.toJson(WidgetConfig(showMood = false, followAppTheme = true)), prefs.getString("widget_config"))
        assertEquals(GsonUtils.toJson(WidgetColorConfig(card = "#FF112233", onCard = "#FFEEDDCC")), prefs.getString("widget_color_config"))
        val view = widgetView(id)
        val card = (view.findViewById<ImageView>(WidgetResourceIds.backgroundId)!!.drawable as BitmapDrawable).bitmap
        // The card bitmap is drawn at 300 by 142 dp, converted to pixels, and filled with the card
        // colour, which is checked at its centre.
        assertEquals(SizeUtils.dp2px(300f), card.width)
        assertEquals(SizeUtils.dp2px(142f), card.height)
        assertEquals(Color.parseColor("#FF112233"), card.getPixel(card.width / 2, card.height / 2))
        assertEquals(Color.parseColor("#FFEEDDCC"), view.findViewById<TextView>(WidgetResourceIds.contentId)!!.currentTextColor)
        // The date text uses the onCard colour at alpha 166 of 255, about 65% opacity.
        assertEquals(Color.argb(166, 0xEE, 0xDD, 0xCC), view.findViewById<TextView>(WidgetResourceIds.dateId)!!.currentTextColor)
    }

    @Test
    fun anUnknownMethodAnswersThePlatformVersion() {
        // Any method name the plugin does not handle falls through to the platform version answer.
        assertEquals("Android ${Build.VERSION.RELEASE}", call("whatever", null))
    }
}
