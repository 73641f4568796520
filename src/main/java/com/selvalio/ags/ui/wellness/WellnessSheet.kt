package com.selvalio.ags.ui.wellness

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.ui.theme.DarkDialogBars
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private val Sec = Color(0xFF8E8E93); private val Blue = Color(0xFF0A84FF)

/**
 * “Sức khoẻ”: steps of the viewed day per source, day navigation, the send button with its red
 * dot, the rank line and the walk chart; “Cấu hình” and the Health app page open inside the sheet.
 */
@Composable
fun WellnessSheet(session: AGSSession, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val intent = generateSequence(ctx) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()?.intent
    fun debug(extra: String) = BuildConfig.DEBUG && intent?.getBooleanExtra(extra, false) == true
    val webid = session.user.collectAsState().value?.id.orEmpty()
    val sp = ctx.getSharedPreferences("ags_health", Context.MODE_PRIVATE)
    val openDay = remember { HealthCloud.snapshotDay(System.currentTimeMillis()).first }
    val viewDay = remember { mutableStateOf(openDay) }
    val panel = remember { mutableStateOf<HealthSource?>(HealthSource.Phone) }
    val config = remember { mutableStateOf(debug("ags.debug.openWellnessConfig")) }
    val healthSteps = remember { mutableStateOf(debug("ags.debug.openHealthSteps")) }
    val consentLvl = remember(webid) { mutableIntStateOf(HealthCloud.consentLevel(ctx, webid)) }
    val consent = remember(webid) { mutableStateOf(consentLvl.intValue >= 1) }
    val askConsent = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    val sentFlash = remember { mutableStateOf(false) }
    val rankInfo = remember { mutableStateOf("") }
    val replyTick = remember { mutableIntStateOf(0) }
    var days by remember { mutableStateOf<Pair<HealthCloud.SourceDayData?, HealthCloud.SourceDayData?>>(null to null) }
    var rank by remember { mutableStateOf<HealthCloud.RankInfo?>(null) }
    var hostId by remember { mutableStateOf<String?>(null) }
    var board by remember { mutableStateOf(false) }
    LaunchedEffect(viewDay.value, replyTick.intValue, consentLvl.intValue) {
        days = loadSourceDayPair(HealthCloud(ctx, session), viewDay, consentLvl)
        rank = withContext(Dispatchers.IO) { fetchRankOrNull(ctx, session, viewDay) }
    }
    // The computer that keeps the desktop copy: the first one online.
    LaunchedEffect(Unit) { hostId = withContext(Dispatchers.IO) { runCatching { chonMayDuongDua(session.cloudDevices(ctx), null) }.getOrNull() } }
    LaunchedEffect(sentFlash.value) { if (sentFlash.value) { delay(HealthSend.flashSeconds * 1000L); sentFlash.value = false } }
    DisposableEffect(Unit) { WellnessSheetDisposable(ctx, session) }
    val send = { sendHealthData(scope, consent, askConsent, sending, ctx, session, hostId.orEmpty(), replyTick, webid, viewDay, sentFlash, rankInfo, note) }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color(0xFF1C1C1E)) {
        DarkDialogBars(0xFF1C1C1E.toInt())
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (config.value) {
                WellnessConfig(session, onBack = { config.value = false }, onDisabled = onDismiss,
                    onWithdraw = { consent.value = false; consentLvl.intValue = 0 })
                return@Column
            }
            if (healthSteps.value) {
                HealthStepsScreen(onBack = { healthSteps.value = false }, seedMock = debug("ags.debug.seedHealthSteps"))
                return@Column
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Sức khoẻ", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Text("Cấu hình", color = Blue, fontSize = 16.sp, modifier = Modifier.clickable { config.value = true }.padding(6.dp))
            }
            val src = panel.value ?: HealthSource.Phone
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                val back = HealthSend.canGoBack(viewDay.value, src, openDay)
                Text("‹", color = if (back) Blue else Sec, fontSize = 26.sp,
                    modifier = Modifier.clickable(enabled = back) { HealthSend.dayBefore(viewDay.value)?.let { viewDay.value = it } })
                Text(HealthSend.ddMM(viewDay.value), color = Color.White, fontSize = 16.sp)
                Text("›", color = if (viewDay.value < openDay) Blue else Sec, fontSize = 26.sp,
                    modifier = Modifier.clickable { nextDay(openDay, viewDay) })
                Spacer(Modifier.weight(1f))
                Icon(Icons.Filled.PhoneAndroid, "Điện thoại", tint = if (src == HealthSource.Phone) Blue else Sec,
                    modifier = Modifier.size(24.dp).clickable { selectPanel(HealthSource.Phone, panel) })
                Text(HealthSource.Health.tabTitle, color = if (src == HealthSource.Health) Blue else Sec, fontSize = 15.sp,
                    modifier = Modifier.clickable { selectPanel(HealthSource.Health, panel) })
            }
            val steps = (if (src == HealthSource.Health) days.second else days.first)?.steps ?: 0
            Text(HealthSend.dotThousands(steps), color = Color.White, fontSize = 44.sp, fontWeight = FontWeight.Bold)
            Text("/ ${HealthSend.dotThousands(HealthProfile.stepGoal(ctx))} bước", color = Sec, fontSize = 14.sp)
            if (src == HealthSource.Health) Text("Mở ${HealthSource.Health.tabTitle} ›", color = Blue, fontSize = 15.sp,
                modifier = Modifier.clickable { healthSteps.value = true })

            val last = lastSent(webid, viewDay.value, sp, src)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(HealthSend.buttonLabel(sending.value, if (last != null) viewDay.value else null), color = Blue, fontSize = 16.sp,
                    modifier = Modifier.clickable(enabled = !sending.value) { send() }.padding(vertical = 8.dp))
                if (HealthSend.needsDot(steps, last)) PulseDot(8.dp)
                if (sentFlash.value) Text("✓ ${rankInfo.value}", color = Color(0xFF30D158), fontSize = 14.sp)
            }
            if (note.value.isNotEmpty()) Text(note.value, color = Color(0xFFFF9F0A), fontSize = 13.sp)
            Row {
                HealthSend.rankLine(viewDay.value, rank?.duaTop == true, rank?.rank, rank?.top1 ?: 0).forEach { seg ->
                    Text(seg.text, fontSize = 14.sp, color = when (seg.style) {
                        HealthSend.RankStyle.Red -> Color(0xFFFF453A); HealthSend.RankStyle.Link -> Blue; else -> Color.White },
                        modifier = if (seg.style == HealthSend.RankStyle.Link) Modifier.clickable { board = true } else Modifier)
                }
            }
            if (viewDay.value == openDay) {
                val today = remember(replyTick.intValue) {
                    if (debug("ags.debug.seedWalkChart")) WellnessDay.seedWalkChart(ctx) else WellnessDay.compute(ctx)
                }
                Row("Đi nhanh", Color(0xFFFF9F0A), Icons.Filled.Bolt, "${today.briskMinutes}/${today.briskGoal} phút")
                Row("Vận động", Color(0xFFFF375F), Icons.Filled.Favorite, "${today.heartPercent}%")
                SectionTitle("Đi bộ hôm nay")
                WalkChart(today.walks)
            }
        }
    }
    if (askConsent.value) AlertDialog(
        onDismissRequest = { askConsent.value = false },
        title = { Text("Gửi số bước lên máy chủ?") },
        text = { Text("Số bước theo phút của điện thoại và App Sức khoẻ được gửi lên máy chủ AGS để xếp hạng và giữ lịch sử.") },
        confirmButton = {
            TextButton(onClick = {
                if (webid.isNotEmpty()) sp.edit().putInt(HealthCloud.consentKey(webid), 1).apply()
                consentLvl.intValue = 1; consent.value = true; askConsent.value = false
                send()
            }) { Text("Đồng ý") }
        },
        dismissButton = { TextButton(onClick = { askConsent.value = false }) { Text("Không") } },
    )
    if (board) BangXepHangDialog(session, viewDay.value,
        if (HealthProfile.duaTop(ctx)) HealthSend.BangXepHang.DuongDua else HealthSend.BangXepHang.Walk4life,
        null, hostId) { board = false }
}

/** After the sheet closes: push the profile, then sync today as on app open (failures dropped). */
internal suspend fun syncWellness(ctx: Context, session: AGSSession) {
    uploadProfileQuietly(ctx, session)
    HealthSyncManager.syncOnAppOpen(ctx, session)
}

/** Asks for the notification permission (Android 13+) that the reminders need. */
internal fun requestNotifyPermission(ctx: Context) {
    if (Build.VERSION.SDK_INT < 33 ||
        ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
    generateSequence(ctx) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()
        ?.let { ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0) }
}
