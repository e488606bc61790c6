/*
 * Tests ReplyOnce against a Result that logs each reply as a string. ReplyOnce posts its reply
 * instead of sending it at once, so tests must idle Robolectric's main looper before reading the
 * log. The reply helper runs a block of sends on a fresh ReplyOnce and returns what reached the
 * result.
 */
package results

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReplyOnceTest {

    private val replies = mutableListOf<String>()
    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) {
            // The text "on true" shows the reply ran on the main looper's thread.
            replies += "success $result on ${Looper.myLooper() == Looper.getMainLooper()}"
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            replies += "error $errorCode $errorMessage $errorDetails"
        }

        override fun notImplemented() {
            replies += "notImplemented"
        }
    }

    private fun reply(send: ReplyOnce.() -> Unit): List<String> {
        replies.clear()
        ReplyOnce(result, MethodCall("m", null)).send()
        // Idling runs the posted reply; without it the log would still be empty.
        shadowOf(Looper.getMainLooper()).idle()
        // A copy is returned so that the next clear() can't empty a list a test still holds.
        return replies.toList()
    }

    @Test
    fun onlyTheFirstSendIsDeliveredOnTheMainLooper() {
        replies.clear()
        val once = ReplyOnce(result, MethodCall("m", null))
        once.sendSuccess(1)
        once.sendSuccess(2)
        once.sendError("E")
        assertEquals(emptyList<String>(), replies)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("success 1 on true"), replies)
    }

    @Test
    fun errorAndNotImplementedPassThrough() {
        // The first send counts whatever its kind, and its message and details arrive unchanged.
        assertEquals(listOf("error E msg info"), reply { sendError("E", "msg", "info"); sendSuccess(1) })
        assertEquals(listOf("notImplemented"), reply { sendNotImplemented(); sendError("E") })
    }
}
