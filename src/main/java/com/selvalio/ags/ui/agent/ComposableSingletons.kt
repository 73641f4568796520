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

/**
 * Each value is built once, on first use of the object, and every caller shares it. So these
 * lambdas hold no per-call state, and anything that changes must be read inside the lambda body
 * when it runs.
 */
object ComposableSingletons {
    /**
     * Destructive entries take colorScheme.error for both the label and the icon tint
     * (lambda1/lambda2, lambda7/lambda8).
     */
    val lambda1: @Composable () -> Unit = {
        Text("Bỏ khỏi danh sách", color = MaterialTheme.colorScheme.error)
    }
    val lambda2: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            null,
            Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }
    /**
     * The Boolean is the selected flag: 34.dp when selected, 28.dp otherwise. lambda4 uses the
     * same sizes with a different colour.
     */
    val lambda3: @Composable (Boolean) -> Unit = { selected ->
        RackIcon(Color(0xFF5E5CE6), if (selected) 34.dp else 28.dp)
    }
    val lambda4: @Composable (Boolean) -> Unit = { selected ->
        RackIcon(Color(0xFF40C8E0), if (selected) 34.dp else 28.dp)
    }
    val lambda5: @Composable () -> Unit = {
        Text("Sửa")
    }
    val lambda6: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, null, Modifier.size(18.dp))
    }
    val lambda7: @Composable () -> Unit = {
        Text("Xoá máy chủ", color = MaterialTheme.colorScheme.error)
    }
    val lambda8: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            null,
            Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }
    val lambda9: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Đóng", tint = Color.White.copy(alpha = 0.8f))
    }
    val lambda10: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.padding(start = 56.dp, top = 6.dp, bottom = 6.dp)) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        }
    }
    val lambda11: @Composable LazyItemScope.() -> Unit = {
        NoteRow("Chưa có dự án")
    }
    /**
     * Same spinner as lambda10, but indented 84.dp instead of 56.dp, which is 28.dp deeper.
     */
    val lambda12: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.padding(start = 84.dp, top = 6.dp)) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        }
    }
    val lambda13: @Composable LazyItemScope.() -> Unit = {
        NoteRow("Chưa có cuộc chat")
    }
    val lambda14: @Composable () -> Unit = {
        val loader = rememberSvgLoader()
        AsyncImage(
            model = "file:///android_asset/icons/machine-heart.svg",
            contentDescription = null,
            imageLoader = loader,
            modifier = Modifier.size(30.dp),
            colorFilter = ColorFilter.tint(Color.White.copy(alpha = 0.85f))
        )
    }
    val lambda15: @Composable LazyItemScope.() -> Unit = {
        NoteRow("Nhấn giữ một máy bên dưới › Cấu hình › bật Yêu thích")
    }
    val lambda16: @Composable () -> Unit = {
        ServerIcon(AgentServer.Kind.cloud, 34.dp)
    }
    val lambda17: @Composable LazyItemScope.() -> Unit = {
        NoteRow("Không tải được")
    }
    val lambda18: @Composable LazyItemScope.() -> Unit = {
        NoteRow("Cần đăng nhập")
    }
    /**
     * devHint is read each time this composes, not when the object is set up. A non-null value
     * replaces the fallback message.
     */
    val lambda19: @Composable LazyItemScope.() -> Unit = {
        NoteRow(devHint ?: "Chưa có máy nào online")
    }
    val lambda20: @Composable () -> Unit = {
        ServerIcon(AgentServer.Kind.direct, 34.dp)
    }
    val lambda21: @Composable LazyItemScope.() -> Unit = {
        NoteRow("Không có máy nào cùng Wi-Fi đang mở AGS")
    }
    val lambda22: @Composable () -> Unit = {
        ServerIcon(AgentServer.Kind.gate, 34.dp)
    }
    val lambda23: @Composable () -> Unit = {
        Text("Thêm máy chủ…")
    }
    val lambda24: @Composable () -> Unit = {
        Icon(Icons.Default.Add, null, Modifier.size(18.dp))
    }
    val lambda25: @Composable () -> Unit = {
        Text("Cấu hình")
    }
    val lambda26: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, null, Modifier.size(18.dp))
    }
    /**
     * Button content takes a RowScope receiver, so lambda27 and lambda29 cannot be swapped for the
     * plain () -> Unit text lambdas.
     */
    val lambda27: @Composable RowScope.() -> Unit = {
        Text("Huỷ")
    }
    val lambda28: @Composable RowScope.() -> Unit = {
        Text("Lưu", fontWeight = FontWeight.SemiBold)
    }
    val lambda29: @Composable RowScope.() -> Unit = {
        Text("Huỷ")
    }
    val lambda30: @Composable () -> Unit = {
        Text("Đăng nhập cổng mật khẩu")
    }
    val lambda31: @Composable () -> Unit = {
        Text("Mật khẩu cổng")
    }
}
