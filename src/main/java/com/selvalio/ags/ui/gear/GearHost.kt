/*
 * Shows the settings bottom sheet for whatever GearCenter currently has open, either a
 * conversation or a project, and holds the suspend helpers that write those settings to the host.
 * Each sheet builds a HostClient for the item's target and loads the current values on the IO
 * dispatcher inside a LaunchedEffect. It keeps each editable value in a MutableState next to a
 * "loaded" copy. On save, only the values that differ from the loaded copies are written. The
 * loaded copies are then moved forward and GearCenter.notifyChanged is called. Closing a sheet
 * goes through GearCenter.close, which sets the item back to null and so removes the sheet.
 */
package com.selvalio.ags.ui.gear

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSIcons
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.theme.AgsColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Vẽ bảng cấu hình cho mục mà [GearCenter] đang mở (cuộc chat hoặc dự án). */
@Composable
fun GearHost(session: AGSSession, onToast: (String) -> Unit) {
    // collectAsState recomposes this whenever GearCenter publishes a new item, and a null item
    // means nothing is open.
    val item by GearCenter.item.collectAsState()
    // Binding the value to a local val lets the when smart-cast it, which Kotlin does not allow on
    // a delegated property.
    when (val i = item) {
        is GearItem.Conv -> key(i) { ConvGearSheet(session, i, onToast) { GearCenter.close() } }
        is GearItem.Project -> key(i) { ProjectGearSheet(session, i, onToast) { GearCenter.close() } }
        // With no item, nothing is drawn, and any sheet that was open leaves composition.
        null -> {}
    }
}

/** Một dòng bật/tắt có nhãn. */
@Composable
private fun SwitchRow(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 15.sp)
        // The test tag is built from the label, for example "công tắc Tiền tố", so two rows with
        // the same label on one screen would share a tag.
        Switch(on, onChange, Modifier.testTag("công tắc $label"))
    }
}

/** Phần tinh chỉnh prompt: tiền tố / hậu tố gắn vào mỗi prompt, cắt token, luật nén (dự án). */
@Composable
private fun AffixEditor(a: HostClient.Affix, project: Boolean, onChange: (HostClient.Affix) -> Unit) {
    Text("Tinh chỉnh prompt", fontWeight = FontWeight.SemiBold)
    // The editor keeps no state of its own: each change sends a modified copy of the Affix through
    // onChange, and the caller decides what to store.
    SwitchRow("Tiền tố", a.prefixOn) { onChange(a.copy(prefixOn = it)) }
    // The text field only shows while the switch is on, and turning the switch off leaves the
    // prefix text inside the Affix.
    if (a.prefixOn) OutlinedTextField(a.prefix, { onChange(a.copy(prefix = it)) }, Modifier.fillMaxWidth())
    SwitchRow("Hậu tố", a.suffixOn) { onChange(a.copy(suffixOn = it)) }
    if (a.suffixOn) OutlinedTextField(a.suffix, { onChange(a.copy(suffix = it)) }, Modifier.fillMaxWidth())
    SwitchRow("Cắt token", a.tokenCutting) { onChange(a.copy(tokenCutting = it)) }
    if (a.tokenCutting) {
        // Input that is not a number, including an empty field, is dropped, so the field keeps
        // showing the old value. A number is clamped: "0" becomes 1 and "5000" becomes 999.
        OutlinedTextField(a.everyN.toString(), { v -> v.toIntOrNull()?.let { onChange(a.copy(everyN = it.coerceIn(1, 999))) } },
            Modifier.fillMaxWidth(), label = { Text("Nhắc mỗi N lượt") }, singleLine = true)
        // Smart reminding is only offered while token cutting is on.
        SwitchRow("Nhắc thông minh", a.smartRemind) { onChange(a.copy(smartRemind = it)) }
    }
    // The compression-rule switch only appears for projects, because ConvGearSheet passes false
    // here.
    if (project) SwitchRow("Luật nén", a.luatNen) { onChange(a.copy(luatNen = it)) }
}

/**
 * Lưu cấu hình cuộc chat: đổi tên, phần tinh chỉnh prompt, chế độ an toàn (chỉ ghi khi đọc được lúc mở,
 * để không đè mất cấu hình đang có). Đổi chế độ an toàn lúc phiên đang chạy → hỏi khởi động lại.
 */
internal suspend fun <A : HostClient.Affix?> saveConv(
    haptic: HapticFeedback,
    scope: CoroutineScope,
    toast: (String) -> Unit,
    name: MutableState<String>,
    saving: MutableState<Boolean>,
    item: GearItem.Conv,
    client: HostClient,
    settingsError: MutableState<String?>,
    affix: MutableState<A>,
    loadedAffix: MutableState<A>,
    safe: MutableState<Boolean>,
    loadedSafe: MutableState<Boolean>,
    running: MutableState<Boolean>,
    askRestart: MutableState<Boolean>,
    savedFlash: MutableState<Boolean>,
) {
    // Setting this flag disables the Save button until the finally block clears it, whatever the
    // outcome.
    saving.value = true
    try {
        // This is worked out once, before the IO block, so the same value decides both the
        // safe-mode write and the restart prompt. When the settings failed to load, settingsError
        // is non-null and safe mode is never written.
        val safeChanged = settingsError.value == null && safe.value != loadedSafe.value
        withContext(Dispatchers.IO) {
            // A blank name, or one equal to the current title after trimming, skips the rename.
            // For example, "  Chat  " against the title "Chat" makes no call.
            val t = name.value.trim()
            if (t.isNotEmpty() && t != item.title) client.renameConv(item.id, t)
            // Affix and safe mode are only written when the settings loaded without error, so
            // values that were never read cannot overwrite the host's values.
            if (settingsError.value == null) {
                // A null affix (never loaded) is skipped, and so is one equal to the loaded copy.
                affix.value?.let { if (it != loadedAffix.value) client.saveAffix(it, "conv", item.id) }
                if (safeChanged) client.setSafeMode(item.id, safe.value)
            }
        }
        // This only runs after every call succeeded. Moving the loaded copies forward makes a
        // second Save with no edits write nothing. If a call threw, the copies stay old and the
        // next Save tries again.
        loadedAffix.value = affix.value
        loadedSafe.value = safe.value
        GearCenter.notifyChanged()
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        savedFlash.value = true
        // The restart prompt appears only when safe mode really changed and the stats reported the
        // session as running.
        if (safeChanged && running.value) askRestart.value = true
        // The reset is launched in the sheet's scope so this function can return, and saving can
        // clear, without waiting the 1.5 s.
        scope.launch { delay(1500); savedFlash.value = false }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any calls that finished before the failure, such as a rename, stay applied on the host.
        toast("Không lưu được: ${e.message}")
    } finally {
        saving.value = false
    }
}

/** Lưu cấu hình dự án: tên và phần tinh chỉnh prompt (không ghi phần này nếu lúc mở đọc lỗi). */
internal suspend fun <A : HostClient.Affix?> saveProject(
    saving: MutableState<Boolean>,
    project: AGSProject,
    client: HostClient,
    name: MutableState<String>,
    loadError: MutableState<String>,
    affix: MutableState<A>,
    loadedAffix: MutableState<A>,
    haptic: HapticFeedback,
    toast: (String) -> Unit,
) {
    // This disables the project Save button until the finally block runs.
    saving.value = true
    try {
        withContext(Dispatchers.IO) {
            val n = name.value.trim()
            // A blank name, or one unchanged after trimming, makes no updateProject call.
            if (n.isNotEmpty() && n != project.name) client.updateProject(project.id, n)
            // An empty loadError means the affix was read successfully, and only then is a changed
            // affix written.
            if (loadError.value.isEmpty()) affix.value?.let { if (it != loadedAffix.value) client.saveAffix(it, "project", project.id) }
        }
        // Updated only on success, so an unchanged affix is not sent again on the next save.
        loadedAffix.value = affix.value
        GearCenter.notifyChanged()
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Project saves confirm with a toast, while conversation saves flash the button label
        // instead.
        toast("Đã lưu")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        toast("Không lưu được: ${e.message}")
    } finally {
        saving.value = false
    }
}

/** Bảng cấu hình một cuộc chat: tab Cài đặt (tên, prompt, an toàn, xoá) và tab Thông tin (phiên, chạy). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ConvGearSheet(session: AGSSession, item: GearItem.Conv, toast: (String) -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // remember(item) builds a new client when the item changes, so calls always go to this item's
    // target.
    val client = remember(item) { HostClient(ctx, session, item.target) }
    val name = remember { mutableStateOf(item.title.orEmpty()) }
    val sessionId = remember { mutableStateOf("") }
    val cwd = remember { mutableStateOf("") }
    // The affix stays null until the loader sets it. While it is null the editor is hidden and
    // saveConv skips the affix write.
    val affix = remember { mutableStateOf<HostClient.Affix?>(null) }
    val loadedAffix = remember { mutableStateOf<HostClient.Affix?>(null) }
    val safe = remember { mutableStateOf(false) }
    val loadedSafe = remember { mutableStateOf(false) }
    // A non-null value is shown in orange and stops saveConv from writing the affix and safe mode.
    val settingsError = remember { mutableStateOf<String?>(null) }
    val running = remember { mutableStateOf(false) }
    val askRestart = remember { mutableStateOf(false) }
    val savedFlash = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    var stats by remember { mutableStateOf<HostClient.Stats?>(null) }
    // The sheet opens on the tab the item asks for: 0 is Cài đặt and 1 is Thông tin.
    var tab by remember { mutableStateOf(item.tab) }
    var confirmDelete by remember { mutableStateOf(false) }
    var avatar by remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    // Keyed on item.id, so this runs once per conversation: settings first, then the loaded flag,
    // then stats.
    LaunchedEffect(item.id) {
        withContext(Dispatchers.IO) {
            loadConvSettings(item, client, name, sessionId, cwd, affix, safe, loadedAffix, loadedSafe, settingsError)
        }
        loaded = true
        // A stats failure is turned into null, so the Thông tin tab shows "Đã dừng" and no PID or
        // RAM.
        stats = runCatching { withContext(Dispatchers.IO) { loadConvStats(client, item) } }.getOrNull()
        // running stays false until stats arrive, which means an early save never prompts for a
        // restart.
        running.value = stats?.running == true
    }
    // skipPartiallyExpanded opens the sheet fully. Dismissing it calls onClose, which GearHost
    // wires to GearCenter.close.
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), modifier = Modifier.testTag("bảng cấu hình cuộc chat")) {
        TabRow(tab) {
            Tab(tab == 0, { tab = 0 }, text = { Text("Cài đặt") })
            Tab(tab == 1, { tab = 1 }, text = { Text("Thông tin") })
        }
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (tab == 0) {
                OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth().testTag("ô tên cuộc chat"),
                    label = { Text("Tên cuộc chat") }, singleLine = true)
                settingsError.value?.let { Text(it, color = AgsColors.orange, fontSize = 13.sp) }
                // Shown once the host's settings are read, so an edit is not overwritten by the load.
                if (loaded) affix.value?.let { a ->
                    AffixEditor(a, false) { affix.value = it }
                    // The safe-mode switch only appears together with the loaded affix, so safe
                    // mode cannot be edited before the settings are read.
                    SwitchRow("Chế độ an toàn", safe.value) { safe.value = it }
                }
                TextButton(onClick = {
                    scope.launch {
                        // saveConv is passed as a function reference, together with all the state
                        // it reads and updates.
                        runConvSaveFirst(haptic, scope, toast, name, saving, item, client, settingsError, affix, loadedAffix,
                            safe, loadedSafe, running, askRestart, savedFlash, ::saveConv)
                    }
                }, enabled = !saving.value, modifier = Modifier.testTag("nút lưu cuộc chat")) {
                    // The label shows "Đã lưu ✓" for about 1.5 s after a successful save, until
                    // saveConv's delayed reset.
                    Text(if (savedFlash.value) "Đã lưu ✓" else "Lưu")
                }
                TextButton({ avatar = true }) { Text("Ảnh đại diện") }
                item.extras.forEach { x ->
                    TextButton({ onClose(); x.action() }) { Text(x.title, color = if (x.destructive) AgsColors.red else AgsColors.blue) }
                }
                // Stays disabled from confirmation until the delete action clears deleting.
                TextButton({ confirmDelete = true }, enabled = !deleting.value) { Text("Xoá cuộc chat", color = AgsColors.red) }
            } else {
                Text("Mã cuộc chat: #${item.id}")
                if (sessionId.value.isNotEmpty()) Text("Phiên: ${sessionId.value}", fontSize = 13.sp)
                if (cwd.value.isNotEmpty()) Text("Thư mục: ${cwd.value}", fontSize = 13.sp)
                val s = stats
                // Missing stats count as stopped.
                Text(if (s?.running == true) "Đang chạy" else "Đã dừng")
                s?.pid?.let { Text("PID $it", fontSize = 13.sp) }
                // Integer division rounds down: 1536 KB shows as "RAM 1 MB" and 900 KB as "RAM 0
                // MB".
                s?.ramKB?.let { Text("RAM ${it / 1024} MB", fontSize = 13.sp) }
                TextButton({ scope.launch { ConvGearRestartLambda(client, item, toast) } }) { Text("Khởi động lại (an toàn)") }
            }
        }
    }
    // This dialog sits outside the sheet and only opens after a save that changed safe mode while
    // the session was running.
    if (askRestart.value) AlertDialog(
        onDismissRequest = { askRestart.value = false },
        title = { Text("Khởi động lại phiên?") },
        text = { Text("Chế độ an toàn chỉ có hiệu lực sau khi phiên khởi động lại.") },
        confirmButton = { TextButton({ askRestart.value = false; scope.launch { ConvGearRestartLambda(client, item, toast) } }) { Text("Khởi động lại") } },
        dismissButton = { TextButton({ askRestart.value = false }) { Text("Để sau") } },
    )
    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        title = { Text("Xoá cuộc chat?") },
        confirmButton = {
            TextButton({
                // deleting is set before the coroutine starts, so the delete button is disabled at
                // once and cannot be tapped twice.
                confirmDelete = false; deleting.value = true
                scope.launch { ConvGearDeleteAction(client, item, toast, onClose, deleting) }
            }) { Text("Xoá", color = AgsColors.red) }
        },
        dismissButton = { TextButton({ confirmDelete = false }) { Text("Huỷ") } },
    )
    // The avatar picker edits this conversation's icon key and clears the avatar flag when it
    // closes.
    if (avatar) AvatarPicker(session, AGSIcons.conv(item.id), toast) { avatar = false }
}

/** Bảng cấu hình một dự án: tên, thư mục, số cuộc chat, tinh chỉnh prompt, ảnh, xoá dự án. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProjectGearSheet(session: AGSSession, item: GearItem.Project, toast: (String) -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val p = item.project
    val client = remember(item) { HostClient(ctx, session, item.target) }
    val name = remember { mutableStateOf(p.name) }
    val cwd = remember { mutableStateOf(p.cwd.orEmpty()) }
    // A project with no known conversation count shows 0.
    val convCount = remember { mutableStateOf(p.convCount ?: 0) }
    // Unlike the conversation sheet, the affix starts as a default instance rather than null, so
    // the editor can render as soon as loading ends.
    val affix = remember { mutableStateOf(HostClient.Affix()) }
    val loadedAffix = remember { mutableStateOf(HostClient.Affix()) }
    // An empty string means no error. Any text replaces the affix editor and stops saveProject
    // from writing the affix.
    val loadError = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var avatar by remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    // Keyed on the project id, so the load runs once for each project shown.
    LaunchedEffect(p.id) {
        withContext(Dispatchers.IO) { ProjectGearLoadCoroutine(client, p, name, cwd, convCount, affix, loadedAffix, loadError) }
        loaded = true
    }
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), modifier = Modifier.testTag("bảng cấu hình dự án")) {
        // Only a spinner shows until loading ends, so nothing can be edited, or saved, before the
        // host's values arrive.
        if (!loaded) CircularProgressIndicator(Modifier.padding(16.dp))
        else Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth().testTag("ô tên dự án"),
                label = { Text("Tên dự án") }, singleLine = true)
            if (cwd.value.isNotEmpty()) Text("Thư mục: ${cwd.value}", fontSize = 13.sp)
            Text("${convCount.value} cuộc chat", fontSize = 13.sp)
            if (loadError.value.isNotEmpty()) Text(loadError.value, color = AgsColors.orange, fontSize = 13.sp)
            else AffixEditor(affix.value, true) { affix.value = it }
            TextButton({
                // This hands over the same state objects that saveProject takes, including
                // loadError, which guards the affix write.
                scope.launch { ProjectGearSaveCoroutine(saving, p, client, name, loadError, affix, loadedAffix, haptic, toast) }
            }, enabled = !saving.value, modifier = Modifier.testTag("nút lưu dự án")) { Text("Lưu") }
            TextButton({ avatar = true }) { Text("Ảnh đại diện") }
            TextButton({ confirmDelete = true }, enabled = !deleting.value) { Text("Xoá dự án", color = AgsColors.red) }
        }
    }
    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        title = { Text("Xoá dự án «${p.name}»?") },
        text = { Text("Các cuộc chat của dự án cũng bị xoá trên máy.") },
        confirmButton = {
            TextButton({
                // This closes the dialog and disables the delete button before the coroutine
                // starts.
                confirmDelete = false; deleting.value = true
                scope.launch { deleteProjectAndClose(client, p, toast, onClose, deleting) }
            }) { Text("Xoá", color = AgsColors.red) }
        },
        dismissButton = { TextButton({ confirmDelete = false }) { Text("Huỷ") } },
    )
    // The avatar picker edits this project's icon key.
    if (avatar) AvatarPicker(session, AGSIcons.project(p.id), toast) { avatar = false }
}
