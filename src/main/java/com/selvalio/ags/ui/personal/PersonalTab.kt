/*
 * Builds the personal tab: a pull-to-refresh list of settings groups under a profile card, with
 * sub-pages, two bottom sheets and a toast on top. PersonalTab keeps navigation in the nullable
 * string page. Each row sets page to a key, the when block renders the matching page, and closing
 * a page or pressing back sets it to null again. Session flows drive recomposition, and session
 * errors reach the user through a shared toast state that ToastPill clears when it is done.
 * TourEngine can force either the main list or the settings page. In debug builds, boolean extras
 * on the host Activity intent can open pages or sheets at first composition.
 */
package com.selvalio.ags.ui.personal

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Tour
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.debug.DebugActionsSection
import com.selvalio.ags.debug.DebugHub
import com.selvalio.ags.ui.chat.ToastPill
import com.selvalio.ags.ui.diag.BugReportHistoryPage
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.ui.tour.TourEngine
import com.selvalio.ags.ui.tour.tourAnchor
import kotlinx.coroutines.launch

// Màu pill số ngày: quá hạn từ 10 ngày → đỏ, quá hạn → cam, còn hạn → xanh.
fun daysTint(d: Int): Color = when {
    // Branches are checked in order, so -10 and below turns red before the d < 0 branch is
    // reached. For example, -12 gives red, -3 gives orange, and 0 gives blue, so zero still counts
    // as valid.
    d <= -10 -> AgsColors.red
    d < 0 -> AgsColors.orange
    else -> AgsColors.blue
}

/**
 * Takes the first letter of each of the last two whitespace-separated words and uppercases the
 * result. For example, "nguyễn văn an" gives "VA", a one-word name gives one letter, and a blank
 * name gives an empty string.
 */
fun initials(name: String): String {
    // After trim, a blank name splits into a single empty token, and the filter removes it so
    // takeLast sees no words.
    val p = name.trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }
    return p.takeLast(2).mapNotNull { it.firstOrNull() }.joinToString("").uppercase()
}

/** Tab "Cá nhân". Điều hướng trang con bằng state ([page]); null = màn danh sách chính. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonalTab(
    session: AGSSession,
    onOpenDeviceInfo: () -> Unit,
    /** Chạy lại tua hướng dẫn (hàng "Hướng dẫn nhanh" ở khu nhà phát triển). */
    onStartTour: () -> Unit = {},
    /** Truyền tiếp cho BugReportHistoryPage và LedgerSheet. */
    mockMode: Boolean = false,
) {
    val user by session.user.collectAsState()
    val err by session.errorText.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // null shows the main list, and "account", "privacy", "diag", "licenses" and "settings" select
    // sub-pages. Any other string also falls through to the main list.
    var page by remember { mutableStateOf<String?>(null) }
    // Tua hướng dẫn yêu cầu về màn chính của tab (resetTab == 1).
    val resetTab = TourEngine.resetTab
    // The effect is keyed on the value read during composition, so it reruns whenever resetTab
    // changes. It navigates only when the current value is 1.
    LaunchedEffect(resetTab) { if (TourEngine.resetTab == 1) page = null }
    // Tua hướng dẫn yêu cầu mở trang Cấu hình.
    val tourNav = com.selvalio.ags.ui.tour.TourEngine.open
    // Same pattern as the reset effect: it reruns when TourEngine.open changes, only "settings"
    // navigates, and any other value leaves page unchanged.
    LaunchedEffect(tourNav) { if (TourEngine.open == "settings") page = "settings" }
    var deleting by remember { mutableStateOf(false) }
    var ledgerTab by remember { mutableStateOf<Int?>(null) }  // null = ẩn; 0/1 = tab mở của LedgerSheet
    // A non-null value shows ToastPill, and onDone sets it back to null. Child pages and
    // refreshProfile receive lambdas that write to it.
    val toast = remember { mutableStateOf<String?>(null) }
    // Drives the PullToRefreshBox spinner, and refreshProfile receives a setter for this flag.
    var refreshing by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time the tab enters composition.
    LaunchedEffect(Unit) { DebugHub.setScreenName("Cá nhân") }
    // Lỗi của phiên (errorText) hiện dưới dạng toast.
    LaunchedEffect(err) { err?.takeIf { it.isNotBlank() }?.let { toast.value = it } }

    // Cờ debug từ intent của Activity — chỉ có tác dụng trên bản DEBUG.
    LaunchedEffect(Unit) {
        // Every debug effect returns at once in release builds, so intent extras change nothing
        // there. Each one is keyed on Unit and runs once on entry.
        if (!BuildConfig.DEBUG) return@LaunchedEffect
        // The as? cast yields null when the context is not an Activity, which makes the comparison
        // false and leaves the state untouched.
        if ((ctx as? Activity)?.intent?.getBooleanExtra("ags.debug.personalRefresh", false) == true) {
            // Only sets the spinner flag and the toast; refreshProfile is not called here.
            refreshing = true
            toast.value = "Đã làm mới thông tin"
        }
    }
    LaunchedEffect(Unit) {
        if (!BuildConfig.DEBUG) return@LaunchedEffect
        if ((ctx as? Activity)?.intent?.getBooleanExtra("ags.debug.openPrivacy", false) == true) page = "privacy"
    }
    LaunchedEffect(Unit) {
        if (!BuildConfig.DEBUG) return@LaunchedEffect
        if ((ctx as? Activity)?.intent?.getBooleanExtra("ags.debug.openSettings", false) == true) page = "settings"
    }
    LaunchedEffect(Unit) {
        if (!BuildConfig.DEBUG) return@LaunchedEffect
        if ((ctx as? Activity)?.intent?.getBooleanExtra("ags.debug.openDiagHistory", false) == true) page = "diag"
    }
    LaunchedEffect(Unit) {
        if (!BuildConfig.DEBUG) return@LaunchedEffect
        val act = ctx as? Activity
        if (act?.intent?.getBooleanExtra("ags.debug.openLedger", false) == true) {
            // The tab extra defaults to 0 and is clamped to the two LedgerSheet tabs, so 5 becomes
            // 1 and -2 becomes 0.
            ledgerTab = act.intent.getIntExtra("ags.debug.ledgerTab", 0).coerceIn(0, 1)
        }
    }
    LaunchedEffect(Unit) {
        if (!BuildConfig.DEBUG) return@LaunchedEffect
        if ((ctx as? Activity)?.intent?.getBooleanExtra("ags.debug.openDelete", false) == true) deleting = true
    }
    LaunchedEffect(Unit) {
        if (!BuildConfig.DEBUG) return@LaunchedEffect
        if ((ctx as? Activity)?.intent?.getBooleanExtra("ags.debug.openAccount", false) == true) page = "account"
    }

    // Nút back hệ thống đóng trang con đang mở.
    BackHandler(enabled = page != null) { page = null }

    // The Box stacks ToastPill over whichever page or list is showing.
    Box(Modifier.fillMaxSize()) {
        when (page) {
            "account" -> AccountPage(session, { toast.value = it }, { page = null })
            "privacy" -> PrivacyPage { page = null }
            "diag" -> BugReportHistoryPage(session, mockMode) { page = null }
            "licenses" -> LicensesPage { page = null }
            "settings" -> SettingsPage { page = null }
            else -> PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = { scope.launch { refreshProfile(session, refreshing = { refreshing = it }, toast = { toast.value = it }) } },
                modifier = Modifier.fillMaxSize(),
            ) {
              // Nội dung cuộn dọc, chừa 24dp ở đáy.
              Column(
                  Modifier
                      .fillMaxSize()
                      .verticalScroll(rememberScrollState())
                      .padding(bottom = 24.dp),
                  verticalArrangement = Arrangement.Top,
                  horizontalAlignment = Alignment.Start,
              ) {
                // Thẻ hồ sơ
                GroupSection { ProfileCard(session, onPillDays = { ledgerTab = 0 }, onHelp = { ledgerTab = 1 }) }
                // Đăng xuất + Xoá tài khoản — chỉ khi đã đăng nhập.
                if (session.isSignedIn()) {
                    GroupSection {
                        // Sign-out calls the session directly with no confirmation. Deletion only
                        // sets deleting and leaves the rest to DeleteAccountSheet.
                        SettingsRow(Icons.AutoMirrored.Filled.Logout, "Đăng xuất", destructive = true, showChevron = false) { session.signOut() }
                        RowDivider(58)
                        SettingsRow(Icons.Filled.PersonRemove, "Xoá tài khoản", destructive = true, showChevron = false) { deleting = true }
                    }
                }
                // Hàng "Cấu hình" là điểm neo của tua hướng dẫn "canhan.settings".
                GroupSection {
                    Box(Modifier.tourAnchor("canhan.settings")) {
                        SettingsRow(Icons.Filled.TextFields, "Cấu hình") { page = "settings" }
                    }
                }
                GroupSection {
                    SettingsRow(Icons.Filled.Badge, "Tài khoản & thiết bị") { page = "account" }
                    RowDivider(58)
                    SettingsRow(Icons.Filled.Security, "Dữ liệu & quyền riêng tư") { page = "privacy" }
                    RowDivider(58)
                    SettingsRow(Icons.Filled.LocalHospital, "Ý kiến") { page = "diag" }
                    RowDivider(58)
                    SettingsRow(Icons.Filled.Description, "Giấy phép mã nguồn mở") { page = "licenses" }
                }
                // The developer group and DebugActionsSection appear only in debug builds.
                if (BuildConfig.DEBUG) {
                    GroupSection("Nhà phát triển (chỉ bản thử)") {
                        SettingsRow(Icons.Filled.PhoneAndroid, "Thông tin máy", onClick = onOpenDeviceInfo)
                        RowDivider(58)
                        SettingsRow(Icons.Filled.Tour, "Hướng dẫn nhanh") { onStartTour() }
                    }
                    GroupSection { DebugActionsSection() }
                }
                // The version line appears only while signed in, following the same check as the
                // sign-out group.
                if (session.isSignedIn()) {
                    Text(
                        "AGS " + appVersionText(),
                        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                        color = secondary, fontSize = 13.sp, textAlign = TextAlign.Center,
                    )
                }
              }
            }
        }
        // Placed after the content inside the Box so it draws on top, centred at the top edge.
        ToastPill(toast.value, onDone = { toast.value = null }, modifier = Modifier.align(Alignment.TopCenter))
    }

    // The sheets are emitted outside the Box, so they show over any page. deleting and ledgerTab
    // are independent states.
    if (deleting) DeleteAccountSheet(session, onDismiss = { deleting = false })
    // The stored index is passed as the tab to open, and dismissing resets ledgerTab to null,
    // which removes the sheet.
    ledgerTab?.let { LedgerSheet(session, it, mockMode, onDismiss = { ledgerTab = null }) }
}

/** Thẻ hồ sơ.
 *  - Chưa đăng nhập: biểu tượng người, chữ "Chưa đăng nhập" và nút đăng nhập.
 *  - Đã đăng nhập: avatar (hoặc chữ viết tắt của tên), tên, email và các pill trạng thái
 *    (hết hạn / chưa được cấp quyền, số ngày) cùng biểu tượng trợ giúp.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ProfileCard(session: AGSSession, onPillDays: () -> Unit, onHelp: () -> Unit) {
    // Needed only so the sign-in button can pass the host Activity.
    val ctx = LocalContext.current
    // Collects the user here as well, so the card recomposes on its own when the session user
    // changes.
    val u = session.user.collectAsState().value
    // A null user renders the signed-out prompt and returns early, so nothing below runs without a
    // user.
    if (u == null) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(60.dp).clip(CircleShape).background(AgsColors.blue.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Person, null, Modifier.size(25.dp), tint = secondary) }
            Text("Chưa đăng nhập", fontSize = 17.sp, color = Color.White, fontWeight = FontWeight.SemiBold)
            // When the context is not an Activity, the cast gives null and signIn receives null.
            Button(onClick = { session.signIn(ctx as? Activity) }) { SignInLabel() }
        }
        return
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Có URL avatar → ảnh tròn; không có → chữ viết tắt của tên trên nền tròn.
        val remote = session.avatarAbsoluteUrl()
        // Both a null URL and an empty URL fall back to the initials circle.
        if (!remote.isNullOrEmpty()) {
            AsyncImage(remote, null, Modifier.size(60.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        } else {
            Box(
                Modifier.size(60.dp).clip(CircleShape).background(AgsColors.blue.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) { Text(initials(u.displayName), fontSize = 21.6.sp, fontWeight = FontWeight.Bold,
                color = AgsColors.blue) }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(u.displayName, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The email line is shown only when the email is non-null and non-empty.
            u.email?.takeIf { it.isNotEmpty() }?.let {
                Text(it, fontSize = 15.sp, color = secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Pill trạng thái: hết hạn / chưa được cấp quyền, pill số ngày (bấm → onPillDays),
            // biểu tượng trợ giúp (bấm → onHelp).
            FlowRow(
                Modifier.padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The lock check comes first, so when days are locked the permission pill is
                // skipped even if canUseApp is false. At most one of the two orange pills appears.
                if (session.isDaysLocked())
                    StatusPill("Hết hạn", AgsColors.orange)
                else if (!session.canUseApp)
                    StatusPill("Chưa được cấp quyền", AgsColors.orange)
                // The days pill appears only when there is a caption. Its tint comes from daysTint
                // when daysLeft is known, so -4 gives orange, and it falls back to blue when
                // daysLeft is null.
                session.daysCaption?.let { StatusPill(it, session.daysLeft?.let { d -> daysTint(d) } ?: AgsColors.blue, onPillDays) }
                // The help icon calls onHelp, which PersonalTab maps to ledger tab 1. The days
                // pill maps to tab 0.
                Icon(Icons.Filled.HelpOutline, "Hạn mức sử dụng", Modifier.size(20.dp).clickable(onClick = onHelp), tint = secondary)
            }
        }
    }
}
