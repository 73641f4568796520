/*
 * Builds one share intent for a list of Inbox items and opens the system chooser. Each item's path
 * is turned into a content URI from the app's FileProvider, and the MIME type is worked out from
 * the file extensions.
 */
package com.selvalio.ags.ui.inbox

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.selvalio.ags.data.AgsInbox
import com.selvalio.ags.util.SharedCache
import java.io.File

/** Gửi tệp Inbox sang app khác: bản chép trong SharedCache, qua FileProvider "<package>.files". */
object GSharing {
    fun shareItems(ctx: Context, items: List<AgsInbox.Item>) {
        // An empty list returns before any intent is built, so the chooser is never shown with
        // zero streams.
        if (items.isEmpty()) return
        val uris = ArrayList(items.map {
            FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", SharedCache.shareable(ctx, File(it.path)))
        })
        // One common type when all agree, else any.
        val type = items.map { MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(it.path).extension.lowercase()) ?: "*/*" }
            .distinct().singleOrNull() ?: "*/*"
        // A single URI goes out as ACTION_SEND with one stream extra. Two or more need
        // ACTION_SEND_MULTIPLE with a parcelable list, which is why the URIs were collected into
        // an ArrayList.
        val send = if (uris.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
            else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        send.setType(type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooser = Intent.createChooser(send, "Chia sẻ")
        // Starting an activity from a context that is not an Activity requires the new-task flag.
        if (ctx !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(chooser)
    }
}
