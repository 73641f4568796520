/*
 * Shows a full-screen dialog where the user uploads a device image as the avatar for a key,
 * removes that key's avatar, or picks one from a shared icon store. The icon list and the
 * key-to-icon map come from AGSIcons flows, and the store is loaded once when the dialog opens.
 * One busy flag is shared by every action and disables the controls while work runs. Each action
 * goes through runTask, which sets the flag, gives haptic feedback and turns failures into a
 * toast. Grid cells share a menuFor state, so the delete menu opens for at most one icon at a
 * time.
 */
package com.selvalio.ags.ui.gear

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.material3.DropdownMenu
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSIcons
import com.selvalio.ags.ui.theme.DarkDialogBars
import com.selvalio.ags.ui.theme.dialogStatusPadding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal val Accent = Color(0xFF0A84FF)
private val Sec = Color(0xFF8E8E93)

/**
 * Hộp thoại avatar cho [key]: tải ảnh lên, bỏ avatar và kho icon dùng chung.
 */
@Composable
fun AvatarPicker(
    session: AGSSession, key: String, toast: (String) -> Unit, onClose: () -> Unit,
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val icons by AGSIcons.iconsFlow.collectAsState()
    val avatars by AGSIcons.avatarsFlow.collectAsState()
    // Starts true, so upload and remove stay disabled and an empty grid reads as loading until the
    // first load returns.
    val busy = remember { mutableStateOf(true) }
    // Holds the id of the icon whose delete menu is open; null means no menu is open.
    val menuFor = remember { mutableStateOf<String?>(null) }
    // Icon id assigned to key, or null when it has none; it drives the remove row and the
    // highlighted cell.
    val current = avatars[key]

    // The Unit key runs this once while the dialog stays composed; busy is cleared only after load
    // returns.
    LaunchedEffect(Unit) {
        AGSIcons.load(session, context, true)
        busy.value = false
    }
    // GetContent hands back null when the user cancels, and then nothing runs.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            runTask(haptic, scope, toast, busy) { pickAvatar(session, context, key, it) }
        }
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        DarkDialogBars(0xFF000000.toInt())
        Column(Modifier
            .fillMaxSize()
            .background(Color.Black)
            .dialogStatusPadding()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) {
                Text("Avatar", modifier = Modifier.align(Alignment.Center), color = Color.White,
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Đóng",
                    tint = Color.White,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 16.dp)
                        .size(22.dp)
                        .clickable(onClick = onClose),
                )
            }
            Column(
                Modifier
                    .padding(horizontal = 16.dp)
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF1C1C1E)),
            ) {
                // Grey and not clickable while busy, so a second upload cannot start over a
                // running task.
                Text(
                    "Tải ảnh lên",
                    color = if (busy.value) Sec else Accent,
                    fontSize = 17.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !busy.value) { pick.launch("image/*") }
                        .padding(16.dp),
                )
                // The remove row and its divider appear only when key already has an avatar.
                if (current != null) {
                    // Hairline divider between the two rows, inset 16dp from the left.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp)
                            .heightIn(min = 0.5.dp)
                            .background(Color(0xFF38383A)))
                    Text(
                        "Bỏ avatar", color = Color(0xFFFF453A), fontSize = 17.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !busy.value) {
                                runTask(haptic, scope, toast, busy) {
                                    clearAvatar(session, context, key)
                                }
                            }
                            .padding(16.dp),
                    )
                }
            }
            Text(
                "Ảnh tự cắt vuông giữa, thu 64×64. Kho dùng chung cho máy, dự án, cuộc chat — cả web.",
                color = Sec,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 32.dp, vertical = 6.dp),
            )
            Text(
                "KHO ICON",
                color = Sec,
                fontSize = 13.sp,
                modifier = Modifier.padding(start = 32.dp, top = 12.dp, bottom = 6.dp),
            )
            // With no icons, the text shows loading while busy and the empty-store message after
            // that; the grid below is then composed with no items.
            if (icons.isEmpty()) {
                Text(if (busy.value) "Đang tải…" else "Kho còn trống.", color = Sec,
                    modifier = Modifier.padding(horizontal = 32.dp))
            }
            // Adaptive fits as many columns of at least 56dp as the width allows. For example,
            // 360dp minus 32dp padding leaves 328dp, and (328 + 12) / (56 + 12) gives 5 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(56.dp),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Cells are keyed by icon id, so ids must be unique; a lazy grid rejects duplicate
                // keys.
                items(icons, key = { it.id }) { icon ->
                    com.selvalio.ags.ui.gear.AvatarPickerItem(
                        icon,
                        current,
                        haptic,
                        scope,
                        toast,
                        session,
                        context,
                        key,
                        busy,
                        menuFor
                    )
                }
            }
        }
    }
}

/**
 * Runs work in scope under the shared busy flag and reports any failure through toast instead of
 * letting it escape.
 */
private fun runTask(
    haptic: HapticFeedback, scope: CoroutineScope, toast: (String) -> Unit,
    busy: MutableState<Boolean>, work: suspend () -> Unit,
) {
    // Fires right away on tap, before the coroutine is scheduled.
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    scope.launch {
        // Set inside the coroutine, so every control that checks busy turns off for the whole
        // task.
        busy.value = true
        try {
            work()
            // This stronger pulse fires only when work finishes without throwing.
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        } catch (e: Exception) {
            // The message is prefixed with the store name; a null exception message appears as the
            // text "null" through the template.
            toast("Kho icon: ${e.message}")
        }
        // Reached after both success and a caught failure, so the controls come back either way.
        busy.value = false
    }
}

/** Ảnh chọn từ máy → kho icon (cắt vuông giữa, 64×64) → gán cho [key]. */
internal suspend fun pickAvatar(session: AGSSession, context: Context, key: String, uri: Uri) {
    // Opening and decoding the stream happen on the IO dispatcher, off the UI thread.
    val bmp = withContext(Dispatchers.IO) {
        // The result is null when the resolver returns no stream or decodeStream cannot decode the
        // bytes; both cases end in the throw below.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    } ?: throw Exception("không đọc được ảnh")
    // The name is the URI's last path segment, or "avatar" when the URI has none.
    val id = AGSIcons.add(session, context, bmp, uri.lastPathSegment ?: "avatar")
    // Must follow add, because the id to assign exists only once add has returned it.
    AGSIcons.assign(session, context, key, id)
}

/** Bỏ avatar của [key]. */
internal suspend fun clearAvatar(session: AGSSession, context: Context, key: String) = AvatarPickerAssign(session, context, key)()

/** Một icon trong kho: chạm để gán cho [key], nhấn giữ để xoá khỏi kho. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AvatarPickerItem(
    icon: AGSIcons.Icon, current: String?, haptic: HapticFeedback, scope: CoroutineScope, toast: (String) -> Unit,
    session: AGSSession, context: Context, key: String, busy: MutableState<Boolean>, menuFor: MutableState<String?>,
) {
    // Binds runTask to this dialog's haptic, scope, toast and busy so cell callbacks take only the
    // work. It is rebuilt only when one of those four changes.
    val runBusy: (suspend () -> Unit) -> Unit = remember(haptic, scope, toast, busy) { { work -> runTask(haptic, scope, toast, busy, work) } }
    Box {
        // Only the cell whose id equals current gets the 2dp accent border; taps and long presses
        // are ignored while busy.
        Image(icon.image, icon.name, Modifier.size(56.dp).clip(RoundedCornerShape(10.dp))
            .then(if (icon.id == current) Modifier.border(2.dp, Accent, RoundedCornerShape(10.dp)) else Modifier)
            .combinedClickable(enabled = !busy.value, onClick = AvatarPickerRunAssign(session, context, key, icon, runBusy),
                onLongClick = AvatarPickerMenuSelect(menuFor, icon)))
        // The menu is expanded exactly when menuFor holds this icon's id, so opening it on another
        // cell closes this one.
        DropdownMenu(menuFor.value == icon.id, AvatarPickerCloseMenu(menuFor),
            content = AvatarPickerMenuContent({ Text("Xoá khỏi kho", color = Color(0xFFFF453A)) }, menuFor, session, context, icon, runBusy))
    }
}
