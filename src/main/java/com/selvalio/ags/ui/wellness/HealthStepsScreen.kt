package com.selvalio.ags.ui.wellness

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.PermissionController
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Đọc Health Connect (hoặc dữ liệu mẫu) rồi đưa trạng thái và số liệu ra qua hai setter. */
internal suspend fun loadInto(
    setState: (Load) -> Unit,
    setSnap: (HealthConnectBridge.Snapshot) -> Unit,
    ctx: Context,
    seedMock: Boolean,
) {
    setState(Load.Loading)
    setSnap(if (seedMock) HealthConnectBridge.mockSnapshot() else withContext(Dispatchers.IO) { HealthConnectBridge.load(ctx) })
    setState(Load.Loaded)
}

/** Thiếu quyền đọc bước (khi Health Connect có mặt) thì xin quyền; không thì tải lại. */
internal suspend fun healthStepsScreenRefresh(
    ctx: Context,
    seedMock: Boolean,
    state: MutableState<Load>,
    snap: MutableState<HealthConnectBridge.Snapshot?>,
    permLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
) {
    if (!seedMock && HealthConnectBridge.sdkStatus(ctx) == HealthConnectBridge.Sdk.Available &&
        !HealthConnectBridge.hasStepsPermission(ctx)) {
        permLauncher.launch(HealthConnectBridge.permissions)
        return
    }
    loadInto({ state.value = it }, { snap.value = it }, ctx, seedMock)
}

/** Màn "App Sức khoẻ": bước, cự ly, calo hôm nay, 7 ngày và các buổi tập từ Health Connect. */
@Composable
fun HealthStepsScreen(onBack: () -> Unit, seedMock: Boolean = false) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf(Load.Idle) }
    val snap = remember { mutableStateOf<HealthConnectBridge.Snapshot?>(null) }
    val afterPermission = HealthStepsLoadAfterPermission(ctx, seedMock, state, snap)
    val permLauncher = rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) {
        scope.launch { afterPermission() }
    }
    LaunchedEffect(Unit) { HealthStepsRefreshFirst(ctx, seedMock, state, snap, permLauncher)() }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("‹ Sức khoẻ", color = Color(0xFF0A84FF), fontSize = 16.sp,
            modifier = Modifier.clickable(onClick = onBack).padding(vertical = 6.dp))
        Text(HealthSource.Health.tabTitle, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        val s = snap.value
        if (state.value != Load.Loaded || s == null) {
            CircularProgressIndicator(color = Color.White)
            return@Column
        }
        if (HealthConnectBridge.sdkStatus(ctx) != HealthConnectBridge.Sdk.Available && !seedMock) {
            Text("Máy chưa có Health Connect", color = Color(0xFF8E8E93), fontSize = 14.sp,
                modifier = Modifier.clickable { HealthConnectBridge.openHealthConnectSettings(ctx) })
        }
        Row("Bước hôm nay", Color(0xFF30D158), Icons.Filled.DirectionsWalk, HealthSend.dotThousands(s.todaySteps))
        Row("Cự ly", Color(0xFF64D2FF), Icons.Filled.Straighten, String.format(Locale.US, "%.2f km", s.todayKm))
        Row("Calo vận động", Color(0xFFFF9F0A), Icons.Filled.LocalFireDepartment, "${s.todayKcal.toInt()} kcal")
        SectionTitle("7 ngày")
        s.week.forEach { d -> Row(HealthSend.ddMM(LocalDate.ofEpochDay(d.epochDay).toString()), Color(0xFF30D158), Icons.Filled.DirectionsWalk, HealthSend.dotThousands(d.steps)) }
        if (s.workouts.isNotEmpty()) SectionTitle("Buổi tập")
        s.workouts.forEach { w -> Text("${w.name} · ${w.minutes} phút" + (w.kcal?.let { " · $it kcal" } ?: ""), color = Color.White, fontSize = 15.sp) }
        Text("Làm mới", color = Color(0xFF0A84FF), fontSize = 16.sp,
            modifier = Modifier.clickable { scope.launch { HealthStepsRefreshSecond(ctx, seedMock, state, snap, permLauncher)() } }.padding(vertical = 8.dp))
    }
}
