package app.color

import android.graphics.Color

/**
 * Multiplies the colour's alpha by [factor] and keeps its red, green and blue, e.g. opaque black
 * with 0.65f gives alpha 166.
 */
fun Int.withAlpha(factor: Float): Int =
    Color.argb(Math.round(Color.alpha(this) * factor), Color.red(this), Color.green(this), Color.blue(this))
