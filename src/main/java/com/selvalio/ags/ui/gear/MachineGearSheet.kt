/*
 * Shows the settings sheet for one machine: its custom name, a favourite switch, and an avatar
 * picker. The favourite switch writes through MachineFav as soon as it is flipped. The name,
 * however, is only kept in a MutableState while editing. That state object is passed to the
 * disposal effect. MachineGearSheetSaveName stores an alias only when the latest value, after
 * trimming, differs from the trimmed original label, and then calls onChanged so the caller can
 * refresh.
 */
package com.selvalio.ags.ui.gear

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSIcons
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.MachineFav

/** Lưu tên riêng của máy khi đóng bảng: tên mới khác tên lúc mở thì ghi alias rồi báo [onChanged]. */
fun MachineGearSheetSaveName(ctx: Context, machineKey: String, rawName: String, onChanged: () -> Unit, latestDelegate: State<*>) {
    // The value is read through a State of unknown type: anything that is not a String returns
    // without saving.
    val name = (latestDelegate.value as? String)?.trim() ?: return
    // The comparison trims both sides, so "PC " against "PC" writes nothing. A cleared field trims
    // to an empty string and, compared with a non-blank label, is passed to setAlias.
    if (name == rawName.trim()) return
    MachineFav.setAlias(ctx, machineKey, name)
    // onChanged is only called after an alias has actually been written.
    onChanged()
}

/** Cấu hình một máy: tên riêng, yêu thích (hiện thành tab ở bảng trang chủ), ảnh đại diện. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MachineGearSheet(
    session: AGSSession,
    machineKey: String,
    label: String,
    target: ConvTarget,
    os: String?,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
    onPickTab: (String) -> Unit,
    onToast: (String) -> Unit,
) {
    val ctx = LocalContext.current
    // The field starts from the label the caller shows, not from a stored alias read here.
    val name = remember { mutableStateOf(label) }
    // The favourite status is read once, on first composition, and after that it follows the value
    // returned by toggle.
    var fav by remember { mutableStateOf(MachineFav.isFav(ctx, machineKey)) }
    var avatar by remember { mutableStateOf(false) }
    // The effect is keyed on machineKey, so its disposal runs when the sheet leaves composition or
    // the machine changes. It receives the name state object, not a copy of the text.
    DisposableEffect(machineKey) { MachineGearSheetDisposer(ctx, machineKey, label, onChanged, name) }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), modifier = Modifier.testTag("bảng cấu hình máy")) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The header uses the target's label, which does not change as the name field is
            // edited.
            Text(target.label, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
            os?.let { Text(it, fontSize = 13.sp) }
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth().testTag("ô tên máy"),
                label = { Text("Tên riêng của máy") }, singleLine = true)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Yêu thích", Modifier.weight(1f), fontSize = 15.sp)
                Switch(fav, {
                    // toggle writes straight away and returns the new status, which becomes the
                    // switch position.
                    fav = MachineFav.toggle(ctx, machineKey, label, target, os)
                    onChanged()
                    // The toast names the original label, even if the name field has been edited.
                    onToast(if (fav) "Đã thêm tab máy $label" else "Đã bỏ tab máy $label")
                }, Modifier.testTag("công tắc Yêu thích"))
            }
            // The tab id is "fav:" followed by the machine key, for example "fav:m1". The sheet is
            // dismissed before the tab is picked.
            if (fav) TextButton({ onDismiss(); onPickTab("fav:$machineKey") }) { Text("Mở tab máy này") }
            TextButton({ avatar = true }) { Text("Ảnh đại diện") }
        }
    }
    // The avatar picker edits the device icon stored under this machine key.
    if (avatar) AvatarPicker(session, AGSIcons.device(machineKey), onToast) { avatar = false }
}
