/*
 * Collects the Uris an Intent carries, from its data field and from each ClipData item, through an
 * extension function on the companion object.
 */
package d

import android.content.Intent
import android.net.Uri

open class b_2 : d.a_2<String, List<Uri>>() {
    companion object a_2 {
        // 收集 Intent 的 data 与 ClipData 中的全部 Uri，去重并保持顺序
        fun Intent.a(): List<Uri> {
            val uris = mutableSetOf<Uri>()
            data?.let(uris::add)
            val clipData = this.clipData
            // Return early only when both sources are absent; a data Uri with no ClipData falls
            // through and is returned alone.
            if (clipData == null && uris.isEmpty()) {
                return emptyList()
            } else if (clipData != null) {
                for (index in 0 until clipData.itemCount) {
                    clipData.getItemAt(index).getUri()?.let(uris::add)
                }
            }
            // mutableSetOf is a LinkedHashSet, so the list keeps first-seen order.
            return ArrayList(uris)
        }
    }
}
