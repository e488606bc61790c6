/*
 * Parses a widget color config's card and on-card color strings into color ints; the dim variant
 * applies 0.65 alpha.
 */
package app.widget.color

import androidx.core.graphics.toColorInt
import app.color.withAlpha
import com.valdelor.diary.widget.model.WidgetColorConfig

fun WidgetColorConfig.cardColor(): Int = card.toColorInt()

fun WidgetColorConfig.onCardColor(): Int = onCard.toColorInt()

fun WidgetColorConfig.onCardDimColor(): Int = onCardColor().withAlpha(0.65f)
