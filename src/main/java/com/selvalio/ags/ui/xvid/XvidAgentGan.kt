/*
 * Provides two Compose pieces for the xvid screen. The first hands an AgsvSuaCloud model to the
 * shared AgsChonChatAgentRow, supplying its agent, session, per-project key, intro builder, send
 * handler, head refresh and a timeout message. The second shows an undo banner only while a batch
 * string is present.
 */
package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvalio.ags.ui.agent.AgsChonChatAgentRow
import com.selvalio.ags.ui.theme.AgsColors

/**
 * Dòng chat với agent gắn dự án cho màn `…SuaCloud`, dựng trên [AgsChonChatAgentRow].
 * Gửi lệnh qua `m.guiAgentGan`, kéo lại đầu dự án qua `m.lenh.keoHead`.
 */
@Composable
fun AgsvAgentGanRow(
    m: AgsvSuaCloud,
) {
    // Arguments are positional, so their order must match AgsChonChatAgentRow's parameters. Each
    // lambda is wrapped in remember(m), so it is rebuilt only when a different model instance
    // arrives.
    AgsChonChatAgentRow(
        m.agentGan,
        m.session,
        // khóa nhớ trạng thái theo pid của dự án
        "agsv.agentgan.${m.pid}",
        "xvid-agent-gan",
        remember(m) { { AgsvAgentGan.gioiThieu(m.tenDuAnGan, m.pid) } },
        remember(m) { { m.guiAgentGan(it) } },
        remember(m) { { m.lenh.keoHead() } },
        "Agent xử lý quá lâu — đã làm mới dự án",
    )
}

/**
 * Banner hoàn tác cho lệnh Agent vừa áp: chỉ hiện khi [batchTom] khác null.
 */
@Composable
fun AgsvAgentBanner(
    batchTom: String?,
    soLenh: Int,
    onHoanTac: () -> Unit,
) {
    // A null batch makes the composable return before emitting anything. Past this point, tom is a
    // non-null String.
    val tom = batchTom ?: return
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .testTag("xvid-agent-banner"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The icon is decorative, with no content description. It shares its purple with the undo
        // button.
        Icon(Icons.Filled.AutoAwesome, null, tint = Color(0xFFBF5AF2))
        // weight(1f) gives the text column the leftover width, which keeps the button at the row's
        // end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Agent vừa áp $soLenh lệnh",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // maxLines = 1 stops a long batch string from making the banner taller.
            Text(tom, color = AgsColors.secondaryLabel, fontSize = 11.sp, maxLines = 1)
        }
        // The banner never hides itself. It disappears only when the caller passes a null
        // batchTom.
        Button(
            onClick = onHoanTac,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFBF5AF2)),
        ) { Text("Hoàn tác") }
    }
}
