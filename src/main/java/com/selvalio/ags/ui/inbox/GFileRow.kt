/*
 * Draws one file row in the inbox. It picks an icon from the file's media type and shows the name,
 * size and import time. A tap on the row toggles the selection while the checkbox is shown, and
 * opens the file otherwise. The share and menu buttons call their own callbacks in both modes.
 */
package com.selvalio.ags.ui.inbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.data.AgsInbox
import com.selvalio.ags.ui.theme.AgsColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Một dòng tệp: ô chọn (khi đang chọn nhiều), loại, tên, cỡ và ngày nhập, nút chia sẻ và menu. */
@Composable
fun GFileRow(
    item: AgsInbox.Item,
    checked: Boolean,
    showCheck: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
    onShare: () -> Unit,
    onMore: () -> Unit,
) {
    // The checks run in order (audio, then video, then image), so the first match wins, and
    // anything else gets the generic file icon.
    val icon = when {
        InboxMenus.isAudio(item) -> Icons.Outlined.GraphicEq
        InboxMenus.isVideo(item) -> Icons.Outlined.Movie
        InboxMenus.isImage(item) -> Icons.Outlined.Image
        else -> Icons.Outlined.InsertDriveFile
    }
    Row(
        Modifier.fillMaxWidth().clickable { if (showCheck) onToggle() else onOpen() }.padding(start = 12.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The checkbox calls the same onToggle as a tap on the row, so both paths change the
        // selection in one way.
        if (showCheck) Checkbox(checked, { onToggle() })
        Icon(icon, null, Modifier.size(28.dp), tint = AgsColors.blue)
        // weight(1f) takes the remaining width, which keeps the two buttons at the right edge.
        // Long names are cut with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(item.name, color = Color.White, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // importedAt is read as epoch milliseconds and formatted with a Vietnamese locale,
            // giving for example "… · 05/03 14:07", with no year shown.
            Text(item.sizeText + " · " + SimpleDateFormat("dd/MM HH:mm", Locale("vi")).format(Date(item.importedAt)),
                color = AgsColors.secondaryLabel, fontSize = 12.sp)
        }
        // Share and the menu stay active in selection mode, and they act on this row only.
        IconButton(onClick = onShare) { Icon(Icons.Outlined.Share, "Chia sẻ", tint = AgsColors.blue) }
        IconButton(onClick = onMore) { Icon(Icons.Filled.MoreVert, "Thao tác", tint = AgsColors.secondaryLabel) }
    }
}
