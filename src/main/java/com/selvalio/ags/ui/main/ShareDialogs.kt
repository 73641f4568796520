/*
 * Provides the share flow's user interface and its upload step. ShareDestinationDialog asks
 * whether incoming content goes to notes or to chat. ShareChatPickerDialog picks the target chat
 * from recent ones. shareToNotes then copies each shared URI into the cache, uploads it, and
 * appends it as a note block, or creates a text note when no URIs were shared. Callers turn the
 * callbacks into navigation.
 */
package com.selvalio.ags.ui.main

import android.content.Context
import android.provider.OpenableColumns
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.PendingShare
import com.selvalio.ags.data.RecentChat
import com.selvalio.ags.data.ViewItem
import com.selvalio.ags.net.QNBlock
import com.selvalio.ags.net.QuickNotesClient
import java.io.File
import kotlin.collections.listOf
import kotlin.io.use

/**
 * In-app destination picker for a shared item. Universal: asks the user
 * where to put the incoming content (any file type, or plain text) rather
 * than dispatching on mimetype.
 *  - "Ghi chú nhanh" (Quick Notes) → onNote.
 *  - "Chat với Agent" → onChat.
 *  - dismissing the dialog → onLater.
 */
@Composable
fun ShareDestinationDialog(
    share: PendingShare,
    onNote: () -> Unit,
    onChat: () -> Unit,
    onLater: () -> Unit
) {
    // The plural title with the count shows only when n is above 1, so counts of 0 and 1 both get
    // the plain title.
    val n = share.count
    // The confirm slot is empty and there is no dismiss button, so onLater is reached only through
    // onDismissRequest, by back press or an outside tap.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onLater,
        title = { Text(if (n > 1) "Đưa $n file vào đâu?" else "Đưa vào đâu?") },
        text = {
            Column {
                // fillMaxWidth comes before clickable, so the whole row is the tap target, and the
                // padding after clickable sits inside the touch area.
                Text(
                    "Ghi chú nhanh",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onNote() }
                        .padding(vertical = 14.dp),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    "Chat với Agent",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onChat() }
                        .padding(vertical = 14.dp),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        },
        confirmButton = {}
    )
}

/** Picks which recent chat receives a shared item. Tapping a row calls
 *  onPick with that chat. */
@Composable
fun ShareChatPickerDialog(
    chats: List<RecentChat>,
    onPick: (RecentChat) -> Unit,
    onCancel: () -> Unit
) {
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Gắn vào cuộc chat nào?") },
        text = {
            if (chats.isEmpty()) {
                // With no chats the dialog has no selectable row, so the cancel button or
                // dismissing is the only way out.
                Text(
                    "Chưa có cuộc chat gần đây — mở một cuộc chat trước.",
                    fontSize = 14.sp
                )
            } else {
                // Capping the height at 360dp makes long chat lists scroll inside the dialog
                // instead of growing it.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // LazyColumn requires unique keys, so two chats sharing the same key are not
                    // allowed.
                    items(chats, key = { it.key }) { chat ->
                        Text(
                            chat.title,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onPick(chat) }
                                .padding(vertical = 12.dp),
                            fontSize = 16.sp
                        )
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onCancel) { Text("Huỷ") } }
    )
}

/**
 * Ghi chú nhanh — uploads each shared file with
 * QuickNotesClient.uploadMediaInfo and appends it with createBlocks as a
 * block of its media kind. Returns (ok count, error message).
 *   - file item  → upload bytes (with extension), then append the uploaded
 *                  url as a block of its media kind.
 *   - text item  → create a note from the text.
 */
fun shareToNotes(ctx: Context, session: AGSSession, share: PendingShare): Pair<Int, String?> {
    // A single client serves every upload and the text note in this call.
    val client = QuickNotesClient(ctx, session)
    var ok = 0
    // Only the first failure's message is kept, and later errors are dropped. It may also be null
    // if the exception had no message.
    var firstError: String? = null
    // Each URI is handled on its own, so a failed file does not stop the remaining ones.
    for (uri in share.uris) {
        var tmp: File? = null
        try {
            // Keep the real name + extension for the upload.
            var orig = "tep"
            // If the query returns null, an empty cursor or a null name, orig keeps its fallback
            // value.
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) orig = c.getString(0) ?: orig }
            // The nanosecond stamp keeps cache names distinct even when two shared files have the
            // same display name.
            val ts = System.nanoTime()
            // Spaces, slashes and punctuation are dropped. For example, "My Photo (1).jpg" becomes
            // "MyPhoto1.jpg".
            val safe = orig.filter { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }
            // takeLast keeps the end of the name so the extension survives truncation. The kind
            // fallback below reads tmp.extension from it.
            tmp = File(ctx.cacheDir, "share-$ts-${safe.takeLast(60)}")
            // A null stream throws, and the catch below records it as this file's error.
            ctx.contentResolver.openInputStream(uri)?.use { ins ->
                tmp.outputStream().use { outs -> ins.copyTo(outs) }
            } ?: throw Exception("Không đọc được tệp")
            // The upload gets the cached copy but the original, unfiltered name.
            val (path, mime) = client.uploadMediaInfo(tmp, orig)
            // Map the attachment to its block kind by mime, falling back to
            // the extension when the mime is unknown. A generic "file" kind
            // is turned into "" so it gets rejected.
            val kind = QNBlock.Kind.of(mime) ?: QNBlock.Kind.of(
                ViewItem.kindForExtension(tmp.extension).let { if (it == "file") "" else it }
            ) ?: throw Exception("Tệp này không phải ghi âm, ảnh hay video")
            client.createBlocks(listOf(QNBlock(kind, fileId = path)))
            // The count rises only after the block has been created.
            ok++
            tmp.delete()
        } catch (e: Exception) {
            if (firstError == null) firstError = e.message
            tmp?.delete()
        } catch (e: Throwable) {
            tmp?.delete()
            throw e
        }
    }
    // Text item — create a new note from the shared text.
    if (share.uris.isEmpty()) {
        val text = share.text?.trim()
        // Blank text creates nothing, giving (0, null).
        if (!text.isNullOrBlank()) {
            try { client.create(text); ok++ } catch (e: Throwable) { firstError = e.message }
        }
    }
    // For example, three files where the second fails gives (2, that file's message).
    return ok to firstError
}
