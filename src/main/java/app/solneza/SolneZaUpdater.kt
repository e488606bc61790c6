/*
 * Fills one widget's RemoteViews with a diary entry's date and text, an optional image, colours
 * from the app theme and a tap action, then pushes it to the widget manager. The image loads
 * asynchronously. The view is pushed once with the image slot visible, and WidgetBitmapTarget
 * later applies the loaded bitmap to the same widget id. Settings come from WidgetConfig and
 * WidgetColorConfig on every call. formatBytes is used only for the target's size log.
 */
package app.solneza

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import app.diary.data.BitmapUtils
import app.diary.data.Clock
import app.diary.data.DensityUtil
import app.widget.color.cardColor
import app.widget.color.onCardColor
import app.widget.color.onCardDimColor
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.TimeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.AppWidgetTarget
import com.bumptech.glide.request.transition.Transition
import com.valdelor.diary.widget.model.Diary
import com.valdelor.diary.widget.model.WidgetColorConfig
import com.valdelor.diary.widget.model.WidgetConfig

abstract class SolneZaUpdater : WidgetUpdater() {

    /**
     * minWidth sizes the square image at a third of the width and sets the width of the theme
     * background. isOldEdition chooses only the date prefix.
     */
    fun updateSolneZa(context: Context, widgetManager: AppWidgetManager, view: RemoteViews, diary: Diary?,
                          isOldEdition: Boolean, appWidgetId: Int, minWidth: Int) {
        LogUtils.i("$javaClass updateWidget: $minWidth $diary ")
        // The text comes from the diary content when present. Otherwise it comes from the "sign"
        // preference, and falls back to a built-in line if that is null or empty. A diary with
        // null content also uses the preference.
        var content = SPUtils.getInstance().getString("sign")
        val widgetConfig = WidgetConfig.load()
        val widgetColor = WidgetColorConfig.load()
        try {
            if (diary != null && diary.content != null) {
                // 设置文本内容
                content = diary.content
            } else {
                if (content == null || content.isEmpty()) {
                    content = "一叶落而知天下秋"
                }
            }

            // 日记时间，没有日记时取当前时间
            val now = diary?.datetime ?:Clock.now()

            // Without a diary the current day is shown as date only; with one, the entry time is
            // shown to the second.
            val format = TimeUtils.millis2String( now, if (diary == null) "yyyy-MM-dd" else "yyyy-MM-dd HH:mm:ss")
            val prefix = if (isOldEdition) "\uD83C\uDF41 " else "\uD83C\uDF42 "
            view.setTextViewText(WidgetResourceIds.dateId, "$prefix$format")
            view.setTextViewText(WidgetResourceIds.contentId, content)
            // The slot is made visible before the bitmap arrives. Example: minWidth 300 gives a
            // 100×100 target with corners rounded by 8 dp converted to pixels.
            if (diary != null && diary.image.isNotEmpty()) {
                view.setViewVisibility(WidgetResourceIds.imageId, View.VISIBLE)
                // 使用Glide加载图片
                Glide.with(context)
                    .applyDefaultRequestOptions(RequestOptions().centerCrop().transform(RoundedCorners(DensityUtil.dpToPx(context, 8).toInt())))
                    .asBitmap()
                    .load(diary.image)
                    .into(WidgetBitmapTarget(context, view, this, minWidth / 3, minWidth / 3,
                        WidgetResourceIds.imageId, intArrayOf(appWidgetId)))
            } else {
                // GONE removes the space an earlier image would have taken.
                view.setViewVisibility(WidgetResourceIds.imageId, View.GONE)
            }

            if (widgetConfig.followAppTheme) {
                // The background is minWidth wide and 142 high, both passed through
                // SizeUtils.dp2px. When the widget does not follow the app theme, the layout's own
                // colours stay.
                val widgetBg = BitmapUtils.createCardBitmap(
                    widgetColor.cardColor(),SizeUtils.dp2px(minWidth.toFloat()), SizeUtils.dp2px(142.0f)
                )
                // The date uses the dim on-card colour so it stands apart from the full-strength
                // content text.
                view.setImageViewBitmap(WidgetResourceIds.backgroundId, widgetBg)
                view.setTextColor(WidgetResourceIds.dateId, widgetColor.onCardDimColor())
                view.setTextColor(WidgetResourceIds.contentId, widgetColor.onCardColor())
            }
        } catch (e: Exception) {
            // The exception is swallowed, so the tap intent and updateAppWidget still run with
            // whatever the view received before the failure.
            e.printStackTrace()
        }
        // 点击意图
        val intent = Intent("com.valdelor.diary.main")// 跳转到APP页面
        // The link carries the diary's datetime and id as query values for the app to open.
        val uriString = "oneleaf://leafdiary.com/app?method=openInDate&datetime=" + diary?.datetime + "&diary=" + diary?.id
        intent.data = Uri.parse(uriString) // 封装参数
        // Using appWidgetId as the request code keeps each widget's PendingIntent separate.
        // FLAG_UPDATE_CURRENT replaces the data of that widget's existing one.
        val pendingIntent = PendingIntent.getActivity(
            context, appWidgetId, intent,  PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        view.setOnClickPendingIntent(WidgetResourceIds.clickId, pendingIntent)
        // 通知对应Id的Widget更新界面
        widgetManager.updateAppWidget(appWidgetId, view)
    }

    /**
     * Integer division truncates. 3,500,000 gives "3MB" and 500 gives "0KB". Exactly 1,048,576 is
     * not greater than 1024×1024, so it gives "1024KB".
     */
    private fun formatBytes(bytes: Int): String {
        val digits = StringBuilder()
        val unit: String
        if (bytes > 1024 * 1024) {
            digits.append(bytes / 1024 / 1024)
            unit = "MB"
        } else {
            digits.append(bytes / 1024)
            unit = "KB"
        }
        return "$digits$unit"
    }

    /**
     * Glide's AppWidgetTarget puts the bitmap into viewId of the given RemoteViews and updates the
     * listed widget ids. The updater is kept only to reach its private formatBytes.
     */
    class WidgetBitmapTarget(
        context: Context,
        rv: RemoteViews,
        private val updater: SolneZaUpdater,
        viewWidth: Int,
        viewHeight: Int,
        viewId: Int, appWidgetIds: IntArray
    ) : AppWidgetTarget(context, viewWidth, viewHeight, viewId, rv, *appWidgetIds) {
        /**
         * Logs the bitmap's allocation size before the widget is updated. Errors are caught so
         * they do not propagate back into Glide's callback.
         */
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            try {
                LogUtils.i("onResourceReady: " + resource.allocationByteCount + "(" + updater.formatBytes(resource.allocationByteCount) + ")")
                super.onResourceReady(resource, transition)
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtils.e("onResourceReady: $e")
            }
        }
    }
}
