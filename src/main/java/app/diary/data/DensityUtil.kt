/*
 * Converts dp to pixels; adding 0.5 makes the truncation round.
 */
package app.diary.data

import android.content.Context

object DensityUtil {

    fun dpToPx(context: Context, dpVal: Int): Float =
        context.resources.displayMetrics.density * dpVal + 0.5f

}
