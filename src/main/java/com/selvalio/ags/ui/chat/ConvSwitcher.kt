/*
 * Draws the conversation-switch control: a rounded, translucent white pill split into two tappable
 * sections by a thin vertical line. The left section shows the agent's avatar and the right
 * section shows a down arrow. Each section plays the same remembered tap haptic and then calls its
 * own callback, so the caller decides what a logo tap or an arrow tap does. The `running` and
 * `idle` flags together choose whether the avatar gets a running ring or a cyan sleep badge.
 * Neither appears when nothing is running.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.PtyEvents
import com.selvalio.ags.chat.PtyPool
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.agent.AgentAvatar
import com.selvalio.ags.ui.agent.RunStopBadge
import com.selvalio.ags.ui.agent.RunningRing
import com.selvalio.ags.ui.agent.rememberTapHaptic
import com.selvalio.ags.ui.theme.DarkDialogBars
import com.selvalio.ags.util.vnNatural

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Nút đổi cuộc chat (logo + mũi tên trên một pill) và sheet chọn cuộc chat đang chạy,
// gồm cuộc ở máy này và cuộc ở các máy khác đang online.

private val Cyan = Color(0.34f, 0.89f, 1f)

/**
 * The two flags give three visual states. When running is true and idle is false, the avatar is
 * shown with a ring. When both are true, a plain avatar is shown with the 💤 badge. When running is
 * false, a plain avatar is shown and no badge appears, even if idle is true.
 */
@Composable
fun ConvSwitcherButton(
    /** id agent để hiện logo. */
    agentId: String?,
    running: Boolean,
    /** Cuộc đang nghỉ → không có vòng chạy, hiện 💤 ở góc logo. */
    idle: Boolean = false,
    onLogo: () -> Unit,
    onArrow: () -> Unit,
) {
    // One haptic instance is remembered and shared by both sections, and it fires before the
    // callback so the feedback comes first.
    val tap = rememberTapHaptic()
    // TopStart alignment makes the badge's offset count from the pill's top-left corner, and
    // declaring the badge after the Row draws it above the pill.
    Box(contentAlignment = Alignment.TopStart) {
        // Pill hai khoang (LOGO | MŨI TÊN), ngăn bằng một vạch dọc mảnh.
        Row(
            modifier = Modifier
                .height(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White.copy(alpha = 0.12f))
                .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(10.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Khoang trái = logo agent, có vòng chạy khi cuộc đang làm việc.
            Box(
                modifier = Modifier.width(36.dp).height(34.dp)
                    .clickable { tap(); onLogo() },
                contentAlignment = Alignment.Center,
            ) {
                // Both branches use a 26dp avatar inside the 36×34dp section, which leaves about
                // 5dp on each side and 4dp above and below, so the layout doesn't shift when the
                // ring comes or goes.
                if (running && !idle) RunningRing(26.dp) { AgentAvatar(agentId, 26.dp) }
                else AgentAvatar(agentId, 26.dp)
            }
            // The 1dp divider runs the full 34dp height, giving the pill a width of 36 + 1 + 42 =
            // 79dp.
            Box(Modifier.width(1.dp).height(34.dp).background(Color.White.copy(alpha = 0.16f)))
            // Khoang phải = mũi tên xuống, bấm để mở sheet đổi cuộc chat.
            Box(
                modifier = Modifier.width(42.dp).height(34.dp).clickable { tap(); onArrow() },
                contentAlignment = Alignment.Center,
            ) {
                // The label "Đổi cuộc chat" is the icon's content description, which accessibility
                // services read. The 0.92 alpha keeps the arrow slightly softer than pure white.
                Icon(
                    Icons.Default.KeyboardArrowDown, "Đổi cuộc chat",
                    Modifier.size(18.dp), tint = Color.White.copy(alpha = 0.92f),
                )
            }
        }
        // Huy hiệu nghỉ ở góc phải-trên của khoang logo.
        if (idle && running) {
            // Offset x = 22dp starts the badge inside the 36dp logo section, so it overlaps the
            // avatar's top-right corner. Offset y = −7dp lifts half of its 14dp height above the
            // pill's top edge. RoundedCornerShape(50) means 50 percent, which gives the badge a
            // capsule shape on the private Cyan colour.
            Text(
                "💤", fontSize = 9.sp,
                modifier = Modifier
                    .offset(x = 22.dp, y = (-7).dp)
                    .height(14.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Cyan)
                    .padding(horizontal = 3.dp),
            )
        }
    }
}
