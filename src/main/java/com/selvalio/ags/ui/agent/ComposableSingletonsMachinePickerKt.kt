/*
 * Supplies fixed Compose content for a machine picker: empty-state and status notes, loading
 * spinners, server-kind and rack icons, and the icon and label slots of menus and dialogs. Each
 * lambda is a @JvmField on the companion object, so it is built once when the class loads, and
 * callers get the same instance on every recomposition. All but three take no input. The two rack
 * icons take a picked flag that only changes their size, and one note reads devHint each time it
 * composes. Notes and spinners extend LazyItemScope so they can serve as lazy list item content,
 * and the RowScope labels fill button rows.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selvalio.ags.data.AgentServer

@Suppress("TestFunctionName")
internal class ComposableSingletonsMachinePickerKt {
    companion object {
        @JvmField
        val loadFailedNote: @Composable LazyItemScope.() -> Unit = {
            NoteRow(text = "Không tải được")
        }

        @JvmField
        val directServerIcon: @Composable () -> Unit = {
            ServerIcon(AgentServer.Kind.direct, 34.dp)
        }

        /**
         * Loads an SVG from the app's bundled assets through the loader from rememberSvgLoader.
         * The ColorFilter tint paints the drawing white at 85% alpha in place of its own colors. A
         * null contentDescription keeps it silent to accessibility services.
         */
        @JvmField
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

        /**
         * A picked rack draws at 34.dp, the same size the three ServerIcon lambdas use, and an
         * unpicked one at 28.dp. This lambda and serverRackIcon differ only in the color they pass
         * to RackIcon.
         */
        @JvmField
        val gateRackIcon: @Composable (Boolean) -> Unit = { picked ->
            RackIcon(Color(0xFF40C8E0), if (picked) 34.dp else 28.dp)
        }

        @JvmField
        val serverRackIcon: @Composable (Boolean) -> Unit = { picked ->
            RackIcon(Color(0xFF5E5CE6), if (picked) 34.dp else 28.dp)
        }

        /**
         * This is the only Icon here with a content description. The others pass null.
         */
        @JvmField
        val closeIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Đóng",
                tint = Color.White.copy(alpha = 0.8f)
            )
        }

        @JvmField
        val noProjectsNote: @Composable LazyItemScope.() -> Unit = {
            NoteRow(text = "Chưa có dự án")
        }

        /**
         * Indented 84.dp from the start, which is 28.dp deeper than loadingSpinner's 56.dp. Unlike
         * that spinner, it has no bottom padding.
         */
        @JvmField
        val nestedLoadingSpinner: @Composable LazyItemScope.() -> Unit = {
            Box(
                modifier = Modifier.padding(start = 84.dp, top = 6.dp),
                contentAlignment = Alignment.TopStart
            ) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            }
        }

        @JvmField
        val favoritesHintNote: @Composable LazyItemScope.() -> Unit = {
            NoteRow(text = "Nhấn giữ một máy bên dưới › Cấu hình › bật Yêu thích")
        }

        @JvmField
        val noLanMachinesNote: @Composable LazyItemScope.() -> Unit = {
            NoteRow(text = "Không có máy nào cùng Wi-Fi đang mở AGS")
        }

        @JvmField
        val gateServerIcon: @Composable () -> Unit = {
            ServerIcon(AgentServer.Kind.gate, 34.dp)
        }

        /**
         * A non-null devHint replaces the fixed text. The value is read each time the item
         * composes, so changing devHint alters what shows on the next composition without building
         * a new lambda.
         */
        @JvmField
        val noOnlineMachinesNote: @Composable LazyItemScope.() -> Unit = {
            NoteRow(text = devHint ?: "Chưa có máy nào online")
        }

        @JvmField
        val loadingSpinner: @Composable LazyItemScope.() -> Unit = {
            Box(
                modifier = Modifier.padding(start = 56.dp, top = 6.dp, bottom = 6.dp),
                contentAlignment = Alignment.TopStart
            ) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            }
        }

        @JvmField
        val noChatsNote: @Composable LazyItemScope.() -> Unit = {
            NoteRow(text = "Chưa có cuộc chat")
        }

        @JvmField
        val deleteServerLabel: @Composable () -> Unit = {
            Text(text = "Xoá máy chủ", color = MaterialTheme.colorScheme.error)
        }

        /**
         * The settings, add and edit icons are all 18.dp with the default tint and no content
         * description.
         */
        @JvmField
        val settingsIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }

        @JvmField
        val settingsLabel: @Composable () -> Unit = {
            Text(text = "Cấu hình")
        }

        @JvmField
        val addServerIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }

        @JvmField
        val addServerLabel: @Composable () -> Unit = {
            Text(text = "Thêm máy chủ…")
        }

        @JvmField
        val cloudServerIcon: @Composable () -> Unit = {
            ServerIcon(AgentServer.Kind.cloud, 34.dp)
        }

        @JvmField
        val signInRequiredNote: @Composable LazyItemScope.() -> Unit = {
            NoteRow(text = "Cần đăng nhập")
        }

        @JvmField
        val editLabel: @Composable () -> Unit = {
            Text(text = "Sửa")
        }

        /**
         * Takes the same error color as deleteServerLabel, so the icon and its text match under
         * any theme.
         */
        @JvmField
        val deleteServerIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.error
            )
        }

        @JvmField
        val editIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }

        @JvmField
        val gatePasswordLabel: @Composable () -> Unit = {
            Text(text = "Mật khẩu cổng")
        }

        @JvmField
        val gateLoginTitle: @Composable () -> Unit = {
            Text(text = "Đăng nhập cổng mật khẩu")
        }

        /**
         * Same text as gateLoginCancelLabel but a separate instance, so editing one leaves the
         * other dialog's button unchanged.
         */
        @JvmField
        val serverEditCancelLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Huỷ")
        }

        /**
         * SemiBold weight sets the save action apart from the plain-weight cancel labels.
         */
        @JvmField
        val saveLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Lưu", fontWeight = FontWeight.SemiBold)
        }

        @JvmField
        val gateLoginCancelLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Huỷ")
        }

        /**
         * Identical to deleteServerIcon. The two are kept apart so each menu entry can change its
         * own icon independently.
         */
        @JvmField
        val removeFromListIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.error
            )
        }

        @JvmField
        val removeFromListLabel: @Composable () -> Unit = {
            Text(text = "Bỏ khỏi danh sách", color = MaterialTheme.colorScheme.error)
        }
    }
}
