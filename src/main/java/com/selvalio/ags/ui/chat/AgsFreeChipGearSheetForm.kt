/*
 * Renders a rule-entry form whose pattern field and two switches read and write MutableState
 * holders passed in by the caller, so every edit lands in state the caller owns and the form keeps
 * none of its own. Cancel clears the form's visibility flag and error text. Save hands all the
 * holders, together with the scope, client and debugSeed, to saveRules.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope

// Rule-entry form of the gear sheet: pattern field, two switches, cancel and save buttons.
@Composable
private fun gearSheetFormContent(
    mau: MutableState<String>,
    khongHoa: MutableState<Boolean>,
    laRegex: MutableState<Boolean>,
    scope: CoroutineScope,
    client: HostClient,
    debugSeed: Boolean,
    hienForm: MutableState<Boolean>,
    loi: MutableState<String>,
    dangSua: MutableState<Boolean>,
    heThong: MutableState<String>,
    ds: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Padding comes after clip and background, so the text sits 10dp inside the tinted rounded
        // area, not outside it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 70.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White.copy(alpha = 0.08f))
                .padding(10.dp)
        ) {
            // Placeholder drawn under the field while it is empty
            if (mau.value.isEmpty()) {
                // Box stacks its children, so this placeholder is drawn first and the text field
                // below is laid over it. BasicTextField has no placeholder of its own.
                Text(
                    "Nhập chuỗi dấu hiệu…",
                    color = Color.White.copy(alpha = 0.35f),
                    fontSize = 13.sp
                )
            }
            // If the field is given 250 characters, for example by a paste, only the first 200 are
            // stored. Shorter input is stored unchanged.
            BasicTextField(
                value = mau.value,
                // Input is capped at 200 characters
                onValueChange = { mau.value = if (it.length > 200) it.take(200) else it },
                modifier = Modifier.fillMaxWidth().testTag("o-sua-chu-dau-hieu-ags-free"),
                textStyle = TextStyle(
                    color = Color.White,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace
                ),
                cursorBrush = SolidColor(Color.White)
            )
        }
        // The label's weight(1f) takes all the width the switch leaves, which pushes the switch to
        // the end of the row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Không phân biệt hoa thường",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 14.sp
            )
            // The switch moves only because onCheckedChange writes khongHoa. If that write were
            // dropped, the switch would stay fixed.
            Switch(
                checked = khongHoa.value,
                onCheckedChange = { khongHoa.value = it },
                modifier = Modifier.testTag("tick-khong-hoa-thuong-ags-free")
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Là regex",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 14.sp
            )
            // Same pattern as the row above, with laRegex as the backing holder.
            Switch(
                checked = laRegex.value,
                onCheckedChange = { laRegex.value = it },
                modifier = Modifier.testTag("tick-la-regex-ags-free")
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Cancel only hides the form and empties loi. mau, khongHoa and laRegex keep their
            // values, so the caller still holds whatever was typed.
            TextButton(
                onClick = {
                    hienForm.value = false
                    loi.value = ""
                },
                modifier = Modifier.testTag("nut-huy-quy-tac-ags-free")
            ) {
                Text("Hủy")
            }
            // The arguments are positional, and several share the types MutableState<String> or
            // MutableState<Boolean>. Swapping two of the same type would still compile, so keep
            // this order in line with saveRules' parameter list.
            TextButton(
                onClick = {
                    saveRules(
                        scope, mau, khongHoa, laRegex, dangSua, client, hienForm,
                        loi, debugSeed, heThong, ds
                    )
                },
                modifier = Modifier.testTag("nut-luu-luat-ags-free")
            ) {
                Text("Lưu")
            }
        }
    }
}
