/*
 * Holds ready-made composable lambdas for menu entries, icons, list notes, loading spinners and
 * dialog or button content in the agent UI. Each lambda is built once as a val of a Kotlin object,
 * so callers receive the same instance every time they pass it as slot content. The lambda types
 * follow the slot they fill: () -> Unit for plain slots, LazyItemScope receivers for lazy-list
 * items, RowScope receivers for button content, and a Boolean parameter for the rack icons. Apart
 * from reading devHint, none of them holds or reads state.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selvalio.ags.data.AgentServer

object ComposableSingletons {
    /**
     * Destructive entries take colorScheme.error for both the label and the icon tint
     * (removeFromListLabel/removeFromListIcon, deleteServerLabel/deleteServerIcon).
     */
    val removeFromListLabel: @Composable () -> Unit = {
        Text("Bỏ khỏi danh sách", color = MaterialTheme.colorScheme.error)
    }
    /**
     * The icon has a null contentDescription, so it is decorative and accessibility services
     * announce only the paired label.
     */
    val removeFromListIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            null,
            Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }
    /**
     * The Boolean is the selected flag: 34.dp when selected, 28.dp otherwise. gateRackIcon uses the
     * same sizes with a different colour.
     */
    val serverRackIcon: @Composable (Boolean) -> Unit = { selected ->
        RackIcon(Color(0xFF5E5CE6), if (selected) 34.dp else 28.dp)
    }
    val gateRackIcon: @Composable (Boolean) -> Unit = { selected ->
        RackIcon(Color(0xFF40C8E0), if (selected) 34.dp else 28.dp)
    }
    val editLabel: @Composable () -> Unit = {
        Text("Sửa")
    }
    val editIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, null, Modifier.size(18.dp))
    }
    val deleteServerLabel: @Composable () -> Unit = {
        Text("Xoá máy chủ", color = MaterialTheme.colorScheme.error)
    }
    val deleteServerIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            null,
            Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }
    /**
     * closeIcon is the only icon here with a contentDescription, so it can stand alone as an
     * icon-only control and still be announced; it is drawn in white at 0.8f alpha.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Đóng", tint = Color.White.copy(alpha = 0.8f))
    }
    /**
     * The LazyItemScope receiver lets this be passed directly as item content in a lazy list. The
     * 56.dp start padding indents the 16.dp spinner, and the 6.dp padding above and below gives
     * the row its height.
     */
    val loadingSpinner: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.padding(start = 56.dp, top = 6.dp, bottom = 6.dp)) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        }
    }
    val noProjectsNote: @Composable LazyItemScope.() -> Unit = {
        NoteRow("Chưa có dự án")
    }
    /**
     * Same spinner as loadingSpinner, but indented 84.dp instead of 56.dp, which is 28.dp deeper.
     */
    val nestedLoadingSpinner: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.padding(start = 84.dp, top = 6.dp)) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        }
    }
    val noChatsNote: @Composable LazyItemScope.() -> Unit = {
        NoteRow("Chưa có cuộc chat")
    }
    val favoritesIcon: @Composable () -> Unit = {
        val loader = rememberSvgLoader()
        AsyncImage(
            model = "file:///android_asset/icons/machine-heart.svg",
            contentDescription = null,
            imageLoader = loader,
            modifier = Modifier.size(30.dp),
            colorFilter = ColorFilter.tint(Color.White.copy(alpha = 0.85f))
        )
    }
    val favoritesHintNote: @Composable LazyItemScope.() -> Unit = {
        NoteRow("Nhấn giữ một máy bên dưới › Cấu hình › bật Yêu thích")
    }
    /**
     * The cloud, direct and gate server icons all use 34.dp, the same size as a selected rack
     * icon.
     */
    val cloudServerIcon: @Composable () -> Unit = {
        ServerIcon(AgentServer.Kind.cloud, 34.dp)
    }
    val loadFailedNote: @Composable LazyItemScope.() -> Unit = {
        NoteRow("Không tải được")
    }
    val signInRequiredNote: @Composable LazyItemScope.() -> Unit = {
        NoteRow("Cần đăng nhập")
    }
    /**
     * devHint is read each time this note composes: when it is non-null its text is shown,
     * otherwise the default note.
     */
    val noOnlineMachinesNote: @Composable LazyItemScope.() -> Unit = {
        NoteRow(devHint ?: "Chưa có máy nào online")
    }
    val directServerIcon: @Composable () -> Unit = {
        ServerIcon(AgentServer.Kind.direct, 34.dp)
    }
    val noLanMachinesNote: @Composable LazyItemScope.() -> Unit = {
        NoteRow("Không có máy nào cùng Wi-Fi đang mở AGS")
    }
    val gateServerIcon: @Composable () -> Unit = {
        ServerIcon(AgentServer.Kind.gate, 34.dp)
    }
    val addServerLabel: @Composable () -> Unit = {
        Text("Thêm máy chủ…")
    }
    val addServerIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, null, Modifier.size(18.dp))
    }
    val settingsLabel: @Composable () -> Unit = {
        Text("Cấu hình")
    }
    val settingsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, null, Modifier.size(18.dp))
    }
    /**
     * Button content takes a RowScope receiver, so serverEditCancelLabel and gateLoginCancelLabel cannot be swapped for the
     * plain () -> Unit text lambdas.
     */
    val serverEditCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Huỷ")
    }
    /**
     * saveLabel is the only label drawn SemiBold, which marks the save action apart from the plain
     * cancel labels.
     */
    val saveLabel: @Composable RowScope.() -> Unit = {
        Text("Lưu", fontWeight = FontWeight.SemiBold)
    }
    val gateLoginCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Huỷ")
    }
    /**
     * gateLoginTitle and gatePasswordLabel are plain () -> Unit lambdas with no receiver, so they
     * fit title and label slots that take unscoped content.
     */
    val gateLoginTitle: @Composable () -> Unit = {
        Text("Đăng nhập cổng mật khẩu")
    }
    val gatePasswordLabel: @Composable () -> Unit = {
        Text("Mật khẩu cổng")
    }
}
