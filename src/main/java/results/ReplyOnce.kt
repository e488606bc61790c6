/*
 * Wraps a Flutter method-channel result so that only the first reply of any kind is delivered,
 * always posted to the main looper, which lets callers answer from any thread. Each send method
 * checks and sets the shared replied flag before posting, so any later send does nothing.
 */
package results

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result

/** MethodCall 的 Result 包装器,只有第一次有效返回,并回到主线程返回 */
class ReplyOnce(private val result: Result, val call: MethodCall) {
  /**
   * The first send method to run sets this, and nothing ever clears it, so one wrapper answers at
   * most one call.
   */
  private var replied = false

  init {
    // Touches the main-thread handler when a wrapper is created
    mainHandler.hasMessages(0)
  }

  fun sendNotImplemented() {
    if (replied) return
    replied = true

    mainHandler.post { notifyNotImplemented(result) }
  }

  fun sendSuccess(v: Any?) {

    if (replied) return
    replied = true

    mainHandler.post { notifySuccess(result, v) }

  }

  fun sendError(code: String, message: String? = null, info: Any? = null) {
    if (replied) return
    replied = true

    mainHandler.post { notifyError(result, code, message, info) }
  }

  companion object {
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    private fun notifyError(result: Result, code: String, message: String?, info: Any?) {
      result.error(code, message, info)
    }

    private fun notifySuccess(result: Result, v: Any?) {
      try {
        result.success(v)
      } catch (_: IllegalStateException) {
        // result.success 重复通信,以最初的为准
      }
    }

    private fun notifyNotImplemented(result: Result) {
      result.notImplemented()
    }
  }
}
