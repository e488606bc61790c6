/*
 * Reads the system font configuration XML and returns the default font family name, falling back
 * to sans-serif when the file is missing, cannot be read or parsed, or has no matching text.
 * getDefaultFont opens the file, walks it event by event with a pull parser, and closes the stream
 * however it exits. logMessage only writes debug log lines.
 */
package helpers

import android.util.Log
import android.util.Xml
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

object FontHelper {
    private val FROMPATH = "/system/etc/system_fonts.xml"
    private val DEFAULT_FONT = "sans-serif"

    private fun logMessage(message: String) {
        Log.d("FontHelper", " $message")
    }

    fun getDefaultFont(): String {
        val f = File(FROMPATH)
        var stream: FileInputStream? = null

        try {
            stream = FileInputStream(f)
            val xpp = Xml.newPullParser()
            xpp.setInput(stream, null)

            var found = false
            var nextIsFont = false
            // The loop ends in one of two ways: the early return on the first text after a name
            // start tag, or reaching the end of the document, which falls through to the default.
            while (!found) {
                val eventType = xpp.next()


                // The tag check ignores case. Once set, the flag is never cleared, so the next
                // text event after a name start tag is what gets returned.
                if (eventType == XmlPullParser.START_TAG && xpp.name.equals("name", true)) {
                    nextIsFont = true
                }

                if (eventType == XmlPullParser.TEXT && nextIsFont) {
                    found = true
                    return xpp.text
                }
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    found = true
                }
            }
        } catch (e: RuntimeException) {
            logMessage("Didn't create default family (most likely, " + "non-Minikin build)")
        } catch (notFound: FileNotFoundException) {

            logMessage("GetDefaultFont: config file Not found")
        } catch (e1: IOException) {

            logMessage("GetDefaultFont: IO exception: " + e1.message)
        } catch (e2: XmlPullParserException) {

            logMessage("getDefaultFont: XML parse exception " + e2.message)
        } catch (e3: Exception) {

            logMessage("getDefaultFont: other exception " + e3.message)
        } finally {
            // This runs after the early return as well as after any caught exception, so the file
            // handle is released on every path.
            stream?.close()
        }

        return DEFAULT_FONT
    }
}
