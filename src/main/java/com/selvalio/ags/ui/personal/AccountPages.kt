/*
 * Builds three Compose screens for the personal area: account and device details, data and privacy
 * with the AI-sharing consent, and open-source licences. Each screen wraps its content in
 * PersonalPage and GroupSection and shows labelled values through LabeledRow. Rows that can be
 * copied go through the private copy helper, which puts the value on the system clipboard and
 * shows a toast. Account data comes from the AGSSession user flow. The advanced block writes
 * connection settings straight into the "ags.auth" shared preferences, consent is read and written
 * through AIConsent, and the licence screen parses a bundled markdown asset through LicenseDoc.
 */
package com.selvalio.ags.ui.personal

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.DeviceId
import com.selvalio.ags.ui.theme.AgsColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The version row on the account page shows this literal, so it changes only when this line
 * changes.
 */
fun appVersionText(): String = "0.4.180 (191)"

/**
 * Puts the value on the primary clip as plain text, using label as the clip label.
 */
private fun copy(ctx: Context, label: String, value: String, toast: (String) -> Unit) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText(label, value))
    // The toast lowercases the label, so copying the "Email" row toasts "Đã chép email".
    toast("Đã chép ${label.lowercase()}")
}

/** Hàng "nhãn + giá trị, bấm để chép". */
@Composable
private fun InfoRow(label: String, value: String, toast: (String) -> Unit, mono: Boolean = false) {
    val ctx = LocalContext.current
    // A tap anywhere on the row copies the value. The copy icon is LabeledRow's content lambda and
    // works only as a visual hint.
    LabeledRow(label, value, mono, onClick = { copy(ctx, label, value, toast) }) {
        Icon(Icons.Default.ContentCopy, null, Modifier.size(14.dp), tint = tertiary)
    }
}

/** Trang "Tài khoản & thiết bị". */
@Composable
fun AccountPage(session: AGSSession, toast: (String) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // collectAsState recomposes the page whenever the session's user changes. A null user hides
    // the account and package sections, but the device section below still renders.
    val user by session.user.collectAsState()

    PersonalPage("Tài khoản & thiết bị", onBack) {
        user?.let { u ->
            GroupSection("Tài khoản") {
                InfoRow("Mã học viên", u.id, toast)
                // Null or empty email and roles are skipped entirely. The divider is emitted
                // inside the same let as its row, so no stray divider is left behind.
                u.email?.takeIf { it.isNotEmpty() }?.let { RowDivider(); InfoRow("Email", it, toast) }
                u.roles?.takeIf { it.isNotEmpty() }?.let { RowDivider(); LabeledRow("Vai trò", it.joinToString(", ")) }
                RowDivider()
                LabeledRow("Quyền dùng app", if (session.canUseApp) "Đã mở" else "Chưa được cấp")
            }
            u.`package`?.let { pkg ->
                if (pkg.daysLeft != null || pkg.days != null || pkg.notStarted) {
                    GroupSection("Thời hạn dùng", pkg.note?.takeIf { it.isNotEmpty() }) {
                        // daysCaption can return null, and in that case no "Còn lại" row is drawn.
                        AGSSession.daysCaption(pkg.daysLeft, pkg.days, pkg.notStarted)?.let { LabeledRow("Còn lại", it) }
                        // The cycle length is shown only once the package has started and its
                        // length is known, so days = 30 reads "30 ngày".
                        if (pkg.days != null && !pkg.notStarted) {
                            RowDivider()
                            LabeledRow("Chu kỳ", "${pkg.days} ngày")
                        }
                    }
                }
            }
        }

        GroupSection("Thiết bị này") {
            InfoRow("Mã thiết bị", DeviceId.current(ctx), toast, mono = true)
            RowDivider()
            LabeledRow("Phiên bản app", appVersionText())
            RowDivider()
            LabeledRow("Hệ điều hành", "Android ${Build.VERSION.RELEASE}")
            RowDivider()
            LabeledRow("Bộ nhớ", ramText(ctx))
            // Date treats lastCheckAt as epoch milliseconds, and zero or less means no check has
            // been recorded, so the row is omitted. Only hour and minute are shown, in the
            // device's time zone.
            if (session.lastCheckAt > 0) {
                RowDivider()
                LabeledRow("Kiểm tra phiên", SimpleDateFormat("HH:mm", Locale("vi")).format(Date(session.lastCheckAt)))
            }
        }

        // These states are remembered while the page stays in composition. The three fields are
        // seeded once from AGSAuthConfig and are not reread on later recompositions.
        var advanced by remember { mutableStateOf(false) }
        var server by remember { mutableStateOf(AGSAuthConfig.serverURL(ctx)) }
        var client by remember { mutableStateOf(AGSAuthConfig.clientID(ctx)) }
        var redirect by remember { mutableStateOf(AGSAuthConfig.redirectURI(ctx)) }
        // Both the per-keystroke writes in field and the reset button write to this preferences
        // file under the same three keys.
        val p = ctx.getSharedPreferences("ags.auth", Context.MODE_PRIVATE)
        GroupSection(footer = "Chỉ đổi khi cần trỏ sang máy chủ thử nghiệm.") {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 44.dp)
                    .clickable { advanced = !advanced }.padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Nâng cao", Modifier.weight(1f), color = Color.White, fontSize = 17.sp)
                Icon(
                    Icons.Default.ExpandMore, null,
                    Modifier.size(20.dp), tint = secondary,
                )
            }
            if (advanced) {
                // Mỗi lần sửa đều ghi ngay giá trị vào prefs dưới khoá tương ứng.
                @Composable
                fun field(title: String, placeholder: String, current: String, key: String, set: (String) -> Unit) {
                    // Each field emits its own leading divider, which separates it from the "Nâng
                    // cao" header row or from the field above.
                    RowDivider()
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(title, color = Color.White, fontSize = 17.sp)
                        // onValueChange updates the local state first and then writes to prefs
                        // with apply, which saves asynchronously. The decorationBox draws the
                        // placeholder only while the current text is empty.
                        BasicTextField(
                            value = current,
                            onValueChange = { set(it); p.edit().putString(key, it).apply() },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Uri),
                            textStyle = TextStyle(color = secondary, fontSize = 17.sp, textAlign = TextAlign.End),
                            cursorBrush = SolidColor(Color.White),
                            modifier = Modifier.weight(1f).padding(start = 12.dp),
                            decorationBox = { inner ->
                                if (current.isEmpty()) Text(placeholder, Modifier.fillMaxWidth(), color = tertiary, fontSize = 17.sp, textAlign = TextAlign.End)
                                inner()
                            },
                        )
                    }
                }
                field("Máy chủ", "https://…", server, "ags.auth.serverURL") { server = it }
                field("client_id", "ags-android", client, "ags.auth.clientID") { client = it }
                // The redirect field is offered only in debug builds.
                if (BuildConfig.DEBUG) field("redirect_uri", "ags://auth/callback", redirect, "ags.auth.redirectURI") { redirect = it }
                RowDivider()
                // Reset writes all three defaults, including the redirect URI, whatever the build
                // type. It also updates local state so the fields show the defaults at once.
                TextButton(
                    onClick = {
                        server = AGSAuthConfig.defaultServerURL; client = AGSAuthConfig.defaultClientID; redirect = AGSAuthConfig.defaultRedirectURI
                        p.edit().putString("ags.auth.serverURL", server).putString("ags.auth.clientID", client).putString("ags.auth.redirectURI", redirect).apply()
                        toast("Đã trả về mặc định")
                    },
                    modifier = Modifier.padding(start = 8.dp),
                ) { Text("Trả về mặc định") }
            }
        }
    }
}

private fun ramText(ctx: Context): String {
    val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val mi = ActivityManager.MemoryInfo()
    am.getMemoryInfo(mi)
    // Converts total bytes to binary gigabytes and rounds to a whole number with the default
    // locale, so 5,900,000,000 bytes gives about 5.49 and shows "5 GB".
    return String.format("%.0f GB", mi.totalMem / 1_073_741_824.0)
}

/** Trang "Dữ liệu & quyền riêng tư". */
@Composable
fun PrivacyPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Seeded once from AIConsent. From then on this page changes it only through the revoke link
    // and the dialog callbacks.
    var consented by remember { mutableStateOf(AIConsent.consented(ctx)) }
    // Bản DEBUG có thể mở sẵn hộp đồng ý qua extra "ags.debug.aiConsent" của intent.
    var askDialog by remember {
        // The extra is read only when the context is an Activity and the build is debug. Otherwise
        // the dialog starts closed.
        mutableStateOf(BuildConfig.DEBUG && (ctx as? Activity)?.intent?.getBooleanExtra("ags.debug.aiConsent", false) == true)
    }
    // The effect restarts whenever askDialog changes. In debug builds, each time the dialog opens
    // the stored consent is first cleared to false. Release builds never write here.
    LaunchedEffect(askDialog) {
        if (askDialog && BuildConfig.DEBUG) AIConsent.set(ctx, false)
    }

    PersonalPage("Dữ liệu & quyền riêng tư", onBack) {
        GroupSection("Quyền riêng tư", footer = "Mở trong trình duyệt.") {
            SettingsRow(Icons.Default.PanTool, "Chính sách bảo mật") { open(ctx, "https://company.example/privacy-policy/") }
            RowDivider()
            SettingsRow(Icons.Default.SupportAgent, "Hỗ trợ") { open(ctx, "https://company.example/support/") }
        }

        GroupSection("Dữ liệu") {
        }

        GroupSection("AI bên thứ ba") {
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Icon(Icons.Default.AutoAwesome, null, Modifier.size(22.dp), tint = secondary)
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("Chia sẻ với AI", color = Color.White, fontSize = 17.sp)
                    Text(
                        "Câu bạn gõ/nói, tệp và ảnh bạn đính kèm, lời chép từ bản ghi âm được gửi tới máy tính AGS của bạn — agent AI do bạn cài xử lý ở đó. Tuỳ agent, chữ có thể qua dịch vụ AI bên thứ ba (Anthropic, OpenAI, Google, Cursor…). Giọng đọc Edge gửi chữ tới Microsoft (đã hỏi riêng khi chọn giọng).",
                        color = secondary, fontSize = 12.sp,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(if (consented) "Đã đồng ý" else "Chưa đồng ý", Modifier.weight(1f), color = secondary, fontSize = 12.sp)
                        Text(
                            if (consented) "Thu hồi" else "Xem lại",
                            modifier = Modifier.clickable {
                                // Revoking updates storage and the local flag together. When
                                // consent has not been given, the link only opens the dialog, so
                                // granting goes through AIConsentDialog.
                                if (consented) { AIConsent.set(ctx, false); consented = false } else askDialog = true
                            },
                            color = AgsColors.blue, fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }

    // The dialog is emitted after PersonalPage, outside its content. Confirming marks the local
    // flag as consented and closes the dialog. Dismissing only closes it and leaves consented
    // unchanged.
    if (askDialog) AIConsentDialog({ consented = true; askDialog = false }, { askDialog = false })
}

/**
 * An ACTION_VIEW intent with the parsed URI lets the system pick a handler for the link, matching
 * the "Mở trong trình duyệt" footer.
 */
private fun open(ctx: Context, url: String) = ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

/** Trang "Giấy phép mã nguồn mở" — parse licenses.md bundle. */
@Composable
fun LicensesPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The asset is parsed once per time the screen enters composition. Any exception from opening,
    // reading or parsing it becomes an empty list, so the page shows only its header and an empty
    // column.
    val blocks = remember {
        runCatching {
            LicenseDoc.parse(ctx.assets.open("licenses.md").bufferedReader().readText())
        }.getOrDefault(emptyList())
    }
    PersonalPage("Giấy phép mã nguồn mở", onBack) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 12.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each block kind gets its own style: Title is 22sp bold and Header is 17sp semi-bold
            // with extra top padding. Para uses the secondary colour at 14sp, and Code uses an
            // 11sp monospace font on a faint rounded background.
            blocks.forEach { b ->
                when (b) {
                    is LicenseDoc.Block.Title -> Text(b.t, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    is LicenseDoc.Block.Header -> Text(b.t, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
                    is LicenseDoc.Block.Para -> Text(b.t, color = secondary, fontSize = 14.sp)
                    is LicenseDoc.Block.Code -> Text(
                        b.t, color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                        modifier = Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(8.dp)).padding(10.dp),
                    )
                }
            }
        }
    }
}
