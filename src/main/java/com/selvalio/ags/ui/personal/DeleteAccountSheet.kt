/*
 * Permanent account deletion behind a retyped email and two presses of one button. The first press
 * only checks the typed text against the signed-in email and, on a match, reveals an
 * acknowledgement checkbox. The second press, allowed only once that box is ticked, launches the
 * deletion in a coroutine. The remembered flags typed, confirmed, understood, busy and error drive
 * the UI. Any edit to the field resets them, so the whole sequence must restart. Failures land in
 * the email section's error text.
 */
package com.selvalio.ags.ui.personal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.auth.AccountApi
import com.selvalio.ags.auth.AccountDeletion
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.ui.theme.DarkDialogBars

import kotlinx.coroutines.launch

/** Huỷ tài khoản vĩnh viễn: gõ lại ĐÚNG email đang đăng nhập + hai lớp xác nhận. */
@Composable
fun DeleteAccountSheet(session: AGSSession, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val user by session.user.collectAsState()
    // Empty when there is no user or the user has no email; the sheet then shows a warning instead
    // of the field and the button stays disabled.
    val email = user?.email.orEmpty()
    var typed by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmed by remember { mutableStateOf(false) }
    var understood by remember { mutableStateOf(false) }
    val matches = email.isNotEmpty() && typed.trim().lowercase() == email.lowercase()
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Color.Black) {
        DarkDialogBars(android.graphics.Color.BLACK)
        Column(Modifier.fillMaxWidth().imePadding()) {
            Box(Modifier.fillMaxWidth().height(48.dp)) {
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterStart)) { Text("Đóng") }
                Text("Xoá tài khoản", Modifier.align(Alignment.Center), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
                GroupSection {
                    Text("Huỷ tài khoản", Modifier.padding(16.dp), color = AgsColors.red, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }

                GroupSection("Gõ lại email của bạn", error) {
                    if (email.isEmpty()) {
                        Text("Chưa đọc được email tài khoản. Kéo xuống làm mới ở trang Cá nhân rồi thử lại.", Modifier.padding(16.dp), color = AgsColors.orange, fontSize = 13.sp)
                    } else {
                        // Shown on one clipped line so the user can see the exact address they
                        // must retype.
                        Text(email, Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp), color = secondary, fontSize = 13.sp, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Clip)
                        Box(Modifier.padding(16.dp)) {
                            // Every keystroke clears confirmed, understood and error. Changing the
                            // text after the first press hides the checkbox and requires the match
                            // check again.
                            BasicTextField(value = typed, onValueChange = { typed = it; confirmed = false; understood = false; error = null }, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(color = Color.White, fontSize = 17.sp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, autoCorrectEnabled = false, imeAction = ImeAction.Done), singleLine = true, cursorBrush = SolidColor(Color.White),
                                decorationBox = { inner -> if (typed.isEmpty()) Text("Gõ lại email để xác nhận", color = secondary, fontSize = 17.sp); inner() })
                        }
                    }
                    // Shared by both failure paths: a mismatch on the first press and an exception
                    // from the deletion.
                    error?.let { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = AgsColors.orange, fontSize = 13.sp) }
                }

                // Reached only after a first press found a match, and left again as soon as the
                // field is edited.
                if (confirmed) {
                    GroupSection {
                        Row(Modifier.fillMaxWidth().clickable { understood = !understood }.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Icon(if (understood) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank, null, tint = if (understood) AgsColors.red else secondary)
                            Text("Tôi thực sự muốn xoá tài khoản, tôi hiểu rằng mọi dữ liệu của tôi sẽ mất.", color = Color.White, fontSize = 13.sp)
                        }
                    }
                }

                GroupSection {
                    // Matching is not required here, so a mismatched entry can still be pressed to
                    // produce the error message. For example, with confirmed true and understood
                    // false the button is disabled and dimmed.
                    val enabled = email.isNotEmpty() && typed.isNotEmpty() && !busy && (!confirmed || understood)
                    Box(Modifier.fillMaxWidth().height(48.dp).clickable(enabled = enabled) {
                        if (!confirmed) {
                            // The first press never deletes; it either advances to the checkbox
                            // stage or reports the mismatch.
                            if (matches) confirmed = true else error = "Email không khớp với tài khoản đang đăng nhập."
                        } else {
                            // The enabled flag does not include matches, and busy may not be
                            // recomposed yet on a fast double tap, so both are rechecked before
                            // starting.
                            if (!matches || !understood || busy) return@clickable
                            busy = true; error = null
                            scope.launch {
                                // Any exception thrown inside perform becomes an error message
                                // that includes its text, rather than escaping the coroutine.
                                runCatching {
                                    // Four actions are handed over: the server call, setting
                                    // session.accountDeleted, sign-out and dismissal of the sheet.
                                    // AccountDeletion decides their order and which run.
                                    AccountDeletion.perform(
                                        { AccountApi.deleteAccount(ctx, session, email) },
                                        { session.accountDeleted.value = true },
                                        { session.signOut() },
                                        onDismiss,
                                    )
                                }.onFailure { error = "Không xoá được: ${it.message}" }
                                // Runs after both success and failure, re-enabling the button and
                                // replacing the spinner with the label.
                                busy = false
                            }
                        }
                    }, contentAlignment = Alignment.Center) {
                        // The spinner stands in for the label while the deletion is running.
                        if (busy) CircularProgressIndicator(Modifier.height(22.dp), strokeWidth = 2.dp)
                        else Text(if (confirmed) "Chắc chắn xoá" else "Xoá tài khoản của tôi", color = if (enabled) AgsColors.red else AgsColors.red.copy(alpha = 0.4f), fontSize = 17.sp)
                    }
                }
            }
        }
    }
}
