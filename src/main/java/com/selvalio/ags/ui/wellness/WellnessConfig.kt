/*
 * Builds the wellness settings screen and its history bottom sheet in Compose. Most rows read
 * their value from HealthPrefs or HealthProfile as they compose and write back on tap. Only the
 * enabled flag, the history flag and gender are also kept in remembered state. Flipping Đua top
 * starts a background profile upload, and withdrawing consent edits the "ags_health" shared
 * preferences directly. Setting the history flag composes WellnessHistorySheet, which loads days
 * from HealthCloud once on the IO dispatcher and shows a loading, error, empty or chart-and-list
 * state; in debug builds, launch-intent extras can open the sheet and swap the load for generated
 * days.
 */
package com.selvalio.ags.ui.wellness

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AirlineSeatReclineNormal
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.ui.theme.DarkDialogBars
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared palette: Sec for secondary text, Blue for links and selected items, and Cell (white at 8%
 * alpha) behind each Group.
 */
private val Sec = Color(0xFF8E8E93); private val Blue = Color(0xFF0A84FF)
private val Cell = Color.White.copy(alpha = 0.08f)

/** “Cấu hình”: feature switch, history, Đua top, consent withdrawal, per-icon toggles,
 *  eye protection and body data (gender, birthday date picker, steppers). */
@Composable
fun WellnessConfig(session: AGSSession, onBack: () -> Unit, onDisabled: () -> Unit, onWithdraw: () -> Unit = {}) {
    val ctx = LocalContext.current
    // This scope is cancelled when WellnessConfig leaves composition, so an upload still in flight
    // is cancelled with it.
    val scope = rememberCoroutineScope()
    // Profile version read; the value itself is not used.
    HealthProfile.version
    // Read from prefs once per composition lifetime; the toggle below updates this state and the
    // pref together, so the switch moves at once.
    var enabled by remember { mutableStateOf(HealthPrefs.enabled(ctx)) }
    var history by remember {
        // LocalContext may be a wrapper, so the sequence follows baseContext until it finds an
        // Activity; it ends with null once a context is not a ContextWrapper.
        val activity = generateSequence(ctx) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>().firstOrNull()
        // Debug builds can open the history sheet straight from the launch intent.
        mutableStateOf(BuildConfig.DEBUG &&
            (activity?.intent?.getBooleanExtra("ags.debug.seedWellnessHistory", false) == true ||
                activity?.intent?.getBooleanExtra("ags.debug.openWellnessHistory", false) == true))
    }

    // Cloud sync rides on small state changes; failures stay swallowed (fail-silent).
    fun silentUpload() { scope.launch(Dispatchers.IO) {
        // A new HealthCloud is built per call, and runCatching drops any exception, so a failed
        // upload leaves no trace in the UI.
        runCatching { HealthCloud(ctx, session).uploadProfile() }
    } }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("‹ Sức khoẻ", color = Blue, fontSize = 16.sp,
            modifier = Modifier.clickable(onClick = onBack).padding(vertical = 6.dp))
        Text("Cấu hình", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)

        Group {
            // The pref is written before onDisabled is called, and onDisabled runs only when the
            // switch goes off, never when it goes on.
            Toggle(Icons.Filled.PowerSettingsNew, Color(0xFF30D158), "Bật tính năng này", enabled) { on ->
                enabled = on; HealthPrefs.setEnabled(ctx, on); if (!on) onDisabled()
            }
            // Only sets the flag; the sheet itself is composed at the end of this function.
            Text("Xem lịch sử", color = Blue, fontSize = 16.sp,
                modifier = Modifier.clickable { history = true }
                    .padding(horizontal = 16.dp, vertical = 12.dp))
            // Flipping Đua top pushes the profile.
            Toggle(Icons.Filled.EmojiEvents, Color(0xFFFF9F0A), "Đua top", HealthProfile.duaTop(ctx)) { on ->
                HealthProfile.setDuaTop(ctx, on); silentUpload()
            }
            // collectAsState makes this row recompose when the session user changes; with no user,
            // webid is the empty string.
            val webid = session.user.collectAsState().value?.id ?: ""
            // With an empty webid nothing is written, but onWithdraw is still called. Otherwise
            // the consent key is set to 0 and the reply key removed in one edit; apply() saves it
            // asynchronously.
            Text("Rút đồng ý gửi dữ liệu", color = Color(0xFFFF453A), fontSize = 16.sp,
                modifier = Modifier.clickable {
                    // Withdraw = forget the stored consent decision and reply.
                    if (webid.isNotEmpty()) ctx.getSharedPreferences("ags_health", Context.MODE_PRIVATE).edit()
                        .putInt(HealthCloud.consentKey(webid), 0)
                        .remove(HealthCloud.replyKey(webid)).apply()
                    onWithdraw()
                }.padding(horizontal = 16.dp, vertical = 12.dp))
        }

        Header("Biểu tượng trong App")
        Group {
            // Each entry is (pref key, label, icon to tint); the key is what HealthMath.iconOn
            // checks against HealthProfile.icons and what setIcon stores.
            for ((key, label, look) in listOf(
                Triple("eye", "Con mắt", Icons.Filled.Visibility to Color(0xFF64D2FF)),
                Triple("heart", "Vận động", Icons.Filled.Favorite to Color(0xFFFF375F)),
                Triple("walk", "Người đi", Icons.Filled.DirectionsWalk to Color(0xFF30D158)),
                Triple("sit", "Người ngồi", Icons.Filled.AirlineSeatReclineNormal to Color(0xFFFF9F0A)))) {
                val (icon, tint) = look
                // The switch value is recomputed from the stored icon set on each composition;
                // there is no local state for these toggles.
                Toggle(icon, tint, "icon $label", HealthMath.iconOn(HealthProfile.icons(ctx), key)) {
                    HealthProfile.setIcon(ctx, key, it)
                }
            }
        }
        Text("Chọn hết hoặc bỏ hết đều xoay vòng toàn bộ biểu tượng.", color = Sec, fontSize = 12.sp)

        Header("Bảo vệ mắt")
        Group {
            // Shadows the outer ctx with the same LocalContext value, so both refer to the same
            // context.
            val ctx = LocalContext.current
            // The extra slot places the interval label under the switch title, inside the same
            // Row.
            Toggle(Icons.Filled.Visibility, Color(0xFF30D5FF), "Nhắc phút nghỉ mắt",
                HealthProfile.eyeEnabled(ctx), extra = {
                    // Interval picker: 0 keeps the default, 99 means hourly.
                    var open by remember { mutableStateOf(false) }
                    val cur = HealthProfile.eyeIntervalMin(ctx)
                    val label = when (cur) { 0 -> "Mặc định ${HealthProfile.DEF_EYE_INTERVAL_MIN.toInt()} phút"; 99 -> "Mỗi 1 giờ"; else -> "Mỗi ${if (cur % 10 == 0) cur / 10 else cur / 10.0} phút" }
                    Text(label, color = Sec, fontSize = 12.sp,
                        modifier = Modifier.clickable { open = true }.padding(vertical = 4.dp))
                    if (open) {
                        // Options hold a label and the stored key; "Mặc định" maps to 0 and "Mỗi 1
                        // giờ" to 99.
                        val opts = ArrayList<Pair<String, Int>>()
                        opts.add("Mặc định" to 0)
                        var v = 0.5
                        // v steps in halves, which are exact in binary floating point, so the v %
                        // 1.0 checks are reliable. Trace: 0.5 (key 5), 1 (10), 5.5 (55), 6 (60),
                        // 10.5 (105), 11 (110) … 55.5 (555), 56 (560); the next value, 60.5, ends
                        // the loop. No generated key equals 0 or 99.
                        while (v <= 60.0) {
                            val key = (v * 10).toInt()
                            opts.add((if (v % 1.0 == 0.0) "${v.toInt()} phút" else "$v phút") to key)
                            // The steps alternate: +0.5 from a half value to a whole one, then
                            // +4.5 from a whole value to the next half.
                            v = if (v % 1.0 == 0.0) v + 4.5 else v + 0.5
                        }
                        opts.add("Mỗi 1 giờ" to 99)
                        // There are no buttons; tapping an option saves it and closes the dialog,
                        // and dismissing leaves the stored value unchanged.
                        AlertDialog(onDismissRequest = { open = false },
                            confirmButton = {},
                            title = { Text("Nhắc nghỉ mắt mỗi…", color = Color.White) },
                            text = {
                                Column {
                                    opts.forEach { (lab, key) ->
                                        val sel = key == cur
                                        Text(lab,
                                            color = if (sel) Blue else Sec,
                                            fontSize = 17.sp, fontWeight = if (sel) FontWeight.Medium else FontWeight.Normal,
                                            modifier = Modifier.fillMaxWidth()
                                                .clickable { HealthProfile.setEyeInterval(ctx, key); open = false }
                                                .padding(vertical = 11.dp, horizontal = 0.dp))
                                    }
                                }
                            },
                            containerColor = Color(0xFF2C2C2E), textContentColor = Color.White
                        )
                    }
                }) { on ->
                HealthProfile.setEyeEnabled(ctx, on)
                // Notification permission is requested only when reminders are switched on, not
                // when they are switched off.
                if (on) requestNotifyPermission(ctx)
            }
        }

        Header("Cơ thể")
        Group {
            // Mirrored in local state so the highlighted chip updates on tap; the pref is written
            // in the same click.
            var gender by remember { mutableStateOf(HealthProfile.gender(ctx)) }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("Giới tính", color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
                // The empty-string key stands for "Chưa khai" (not declared) and is stored as-is
                // through setGender.
                for ((key, label) in listOf("" to "Chưa khai", "nam" to "Nam", "nu" to "Nữ", "khac" to "Khác")) {
                    Text(label, color = Color.White, fontSize = 12.sp,
                        modifier = Modifier.padding(start = 6.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (gender == key) Blue else Color.White.copy(alpha = 0.1f))
                            .clickable { gender = key; HealthProfile.setGender(ctx, key) }
                            .padding(horizontal = 8.dp, vertical = 6.dp))
                }
            }
            // Birthday — real DatePicker; without a saved value it starts 30 years back.
            val bday = HealthProfile.birthdayMs(ctx) ?: Calendar.getInstance().apply { add(Calendar.YEAR, -30) }.timeInMillis
            Row(Modifier.fillMaxWidth()
                .clickable {
                    val c = Calendar.getInstance().apply { timeInMillis = bday }
                    // The picker gives a 0-based month, which Calendar.set also expects. The time
                    // is set to 12:00, so the stored instant falls at midday rather than at
                    // midnight, away from the day boundaries.
                    DatePickerDialog(ctx, { _, y, m, d ->
                        val cal = Calendar.getInstance(); cal.set(y, m, d, 12, 0, 0)
                        HealthProfile.setBirthday(ctx, cal.timeInMillis)
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).apply {
                        // No birthdays in the future.
                        datePicker.maxDate = System.currentTimeMillis()
                    }.show()
                }.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("Sinh nhật", color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
                // MMMM with the vi-VN locale prints the full Vietnamese month name.
                Text(SimpleDateFormat("d MMMM, yyyy", Locale("vi", "VN")).format(Date(bday)),
                    color = Sec, fontSize = 16.sp)
            }
            // Steppers — ± on one row with a hairline divider.
            Stepper("Chiều cao: ${HealthProfile.heightCm(ctx)} cm",
                { HealthProfile.setHeight(ctx, HealthProfile.heightCm(ctx) - 1) },
                { HealthProfile.setHeight(ctx, HealthProfile.heightCm(ctx) + 1) })
            Stepper("Cân nặng: ${HealthProfile.weightKg(ctx)} kg",
                { HealthProfile.setWeight(ctx, HealthProfile.weightKg(ctx) - 1) },
                { HealthProfile.setWeight(ctx, HealthProfile.weightKg(ctx) + 1) })
        }
    }

    // Composed outside the Column, so the modal sheet is not part of the scrolling settings
    // layout; dismissing it clears the flag.
    if (history) WellnessHistorySheet(session) { history = false }
}

/**
 * Section title: uppercased, in secondary grey, with extra space above.
 */
@Composable private fun Header(t: String) {
    Text(t.uppercase(), color = Sec, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
}
/**
 * Rounded card that stacks its rows in a Column on the Cell background.
 */
@Composable private fun Group(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Cell)) { content() }
}
/**
 * Controlled switch row: the Switch always shows on, and onChange receives the requested new
 * value. Callers must update their source for the switch to change.
 */
@Composable private fun Toggle(icon: ImageVector, tint: Color, label: String,
                               on: Boolean, extra: (@Composable () -> Unit)? = null, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = tint, modifier = Modifier.size(20.dp))
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text(label, color = Color.White, fontSize = 16.sp); extra?.invoke()
        }
        Switch(checked = on, onCheckedChange = onChange)
    }
}
/**
 * Label on the left, and a bordered −/+ pair on the right that calls minus or plus; the numbers
 * themselves live in the label text.
 */
@Composable private fun Stepper(label: String, minus: () -> Unit, plus: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Row(Modifier.clip(RoundedCornerShape(8.dp)).border(1.dp, Color.White.copy(alpha = 0.22f), RoundedCornerShape(8.dp))) {
            Text("−", color = Color.White, fontSize = 18.sp,
                modifier = Modifier.clickable(onClick = minus).padding(horizontal = 14.dp, vertical = 6.dp))
            // A 1dp by 28dp vertical line separating the two buttons.
            Box(Modifier.size(1.dp, 28.dp).background(Color.White.copy(alpha = 0.22f)))
            Text("+", color = Color.White, fontSize = 18.sp,
                modifier = Modifier.clickable(onClick = plus).padding(horizontal = 14.dp, vertical = 6.dp))
        }
    }
}

/** “Xem lịch sử” bottom sheet: step chart of the last 30 days + full per-day list.
 *  A failed load shows “Chưa đọc được”, not an error screen. */
@Composable
fun WellnessHistorySheet(session: AGSSession, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Reads the same launch extra that opens the sheet from WellnessConfig, so seeding in a debug
    // build also skips the network.
    val seedMock = BuildConfig.DEBUG &&
        (generateSequence(ctx) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()
            ?.intent?.getBooleanExtra("ags.debug.seedWellnessHistory", false) == true)
    // null means still loading; with seeding on, the list is set at once and the spinner never
    // shows.
    var days by remember { mutableStateOf<List<HealthCloud.CloudDay>?>(if (seedMock) mockHistory() else null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the load runs once each time the sheet enters composition; reopening the
    // sheet loads again.
    LaunchedEffect(Unit) {
        if (seedMock) { days = mockHistory(); return@LaunchedEffect }
        // Runs the request off the main thread; a thrown exception lands in onFailure, and "lỗi
        // mạng" is used when it has no message.
        runCatching {
            withContext(Dispatchers.IO) {
                // A failed request throws, so it reaches onFailure and shows up as an error
                // message, not as an endless spinner.
                HealthCloud(ctx, session).history()
            }
        }.onSuccess { days = it }.onFailure { error = it.message ?: "lỗi mạng" }
    }

    // skipPartiallyExpanded opens the sheet fully instead of at half height.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state,
        containerColor = Color(0xFF1C1C1E)) {
        DarkDialogBars(0xFF1C1C1E.toInt())
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
            .padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Lịch sử đi lại", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Copying the delegated var into a local val lets the when branches smart-cast ds to a
            // non-null list.
            val ds = days
            // Order matters: an error wins over everything, then null shows the spinner, then an
            // empty list shows the "none yet" text.
            when {
                error != null -> Text("Chưa đọc được: $error", color = Sec, fontSize = 16.sp)
                ds == null -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Sec, strokeWidth = 2.dp)
                    Text("Đang đọc lịch sử…", color = Sec, fontSize = 16.sp)
                }
                ds.isEmpty() -> Text("Chưa có ngày nào trên mây.", color = Sec, fontSize = 16.sp)
                else -> {
                    Header("Bước chân 30 ngày gần nhất")
                    // At most 30 days, reversed so the first list item is drawn on the right. With
                    // newest-first input, such as the mock's 14 days, today is the rightmost bar.
                    val last = ds.take(30).reversed() // bars run in reverse list order
                    // The floor of 1 avoids dividing by zero when every day has 0 steps; all bars
                    // then have height 0.
                    val max = maxOf(1, last.maxOf { it.steps })
                    Canvas(Modifier.fillMaxWidth().size(width = 300.dp, height = 180.dp)) {
                        // Bars split the canvas width equally; each is drawn 2px narrower and
                        // shifted 1px right, leaving a gap between neighbours.
                        val bw = size.width / last.size
                        last.forEachIndexed { i, it ->
                            val h = size.height * it.steps / max
                            drawRect(Color(0xFF30D158), Offset(i * bw + 1f, size.height - h),
                                Size(bw - 2f, h))
                        }
                    }
                    Header("Chi tiết")
                    ds.forEach { d ->
                        Column(Modifier.padding(vertical = 6.dp)) {
                            // Turns a "yyyy-MM-dd" string into "dd/MM/yyyy" by splitting on dashes
                            // and reversing the parts.
                            Text(d.date.split("-").reversed().joinToString("/"),
                                color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            Row(horizontalArrangement = Arrangement.spacedBy(14.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Filled.DirectionsWalk, null, tint = Color(0xFF30D158), modifier = Modifier.size(16.dp))
                                // "tnum" asks for tabular digits, so numbers in different rows
                                // line up.
                                Text("${d.steps}", color = Sec, fontSize = 14.sp, style = TextStyle(fontFeatureSettings = "tnum"))
                                Icon(Icons.Filled.DirectionsWalk, null, tint = Color(0xFFFF9F0A), modifier = Modifier.size(16.dp))
                                Text("${d.briskMinutes}'", color = Sec, fontSize = 14.sp, style = TextStyle(fontFeatureSettings = "tnum"))
                                Icon(Icons.Filled.Favorite, null, tint = Color(0xFFFF375F), modifier = Modifier.size(16.dp))
                                // toInt() truncates, so 52.9 is shown as 52%.
                                Text("${d.heartPercent.toInt()}%", color = Sec, fontSize = 14.sp, style = TextStyle(fontFeatureSettings = "tnum"))
                            }
                        }
                    }
                }
            }
            // Extra bottom space so the last row can scroll clear of the sheet's lower edge.
            Spacer(Modifier.size(48.dp))
        }
    }
}

// Mock continuous dates, newest first — debug only.
private fun mockHistory(): List<HealthCloud.CloudDay> = (0 until 14).map { i ->
    Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -i) }.let { c ->
        HealthCloud.CloudDay("%04d-%02d-%02d".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)),
            5000 + i * 137, 10 + i, 40 + i.toDouble())
    }
}
