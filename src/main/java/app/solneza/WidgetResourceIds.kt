package app.solneza

import com.valdelor.diary.R

/** The views of the diary widget layout that the updaters fill. */
object WidgetResourceIds {
    val dateId = R.id.widget_date
    val contentId = R.id.widget_content
    val imageId = R.id.widget_image
    val backgroundId = R.id.widget_background
    val clickId = R.id.widget_root
}

object WidgetLayout {
    val layout = R.layout.widget_diary
}
