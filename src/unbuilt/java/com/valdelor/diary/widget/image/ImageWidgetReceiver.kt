/*
 * Subclasses BaseWidgetReceiver, overriding its widget property with a new ImageWidget instance.
 */
package com.valdelor.diary.widget.image

import androidx.glance.appwidget.GlanceAppWidget

import receiver.BaseWidgetReceiver

import widgets.ImageWidget

class ImageWidgetReceiver : BaseWidgetReceiver() {
    override val widget: GlanceAppWidget = ImageWidget()
}
