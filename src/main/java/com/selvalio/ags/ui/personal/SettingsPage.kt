/*
 * Builds the settings screen, where every control writes its preference as soon as it changes.
 * Each group's Compose state is seeded once from its preference store (PromptPrefs, AppPrefs,
 * FileSuggestPrefs, HealthPrefs or the "ags.home" SharedPreferences) and then kept in step by the
 * control's callback. The reset row removes or overwrites those values and then bumps a counter.
 * Everything inside key(tick) is thereby recreated, so each remember block reads the stored values
 * again. A separate effect scrolls the page when TourEngine names a frame, so the tour can bring a
 * section into view.
 */
package com.selvalio.ags.ui.personal

import android.content.Context
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.net.HostUpdateCenter
import com.selvalio.ags.ui.agent.CauHinhCapNhatView
import com.selvalio.ags.ui.chat.FileSuggestPrefs
import com.selvalio.ags.ui.chat.PromptPrefs
import com.selvalio.ags.ui.speak.SpeakSettingsSection
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.ui.tour.TourEngine
import com.selvalio.ags.ui.tour.tourAnchor
import com.selvalio.ags.ui.wellness.HealthPrefs
import kotlin.math.roundToInt

/** Dòng toggle 1 bên. */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The label takes all width the switch leaves, and the row is at least 44dp tall so the touch
    // target stays usable with short labels.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, fontSize = 17.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** Trang Cấu hình: các tuỳ chọn của app, lưu ngay khi đổi. */
@Composable
fun SettingsPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Only the reset row increments this; the key(tick) below reads it, and a new value throws
    // away every remembered value inside that block.
    var tick by remember { mutableStateOf(0) }
    // khung tour cấu hình tự cuộn để tới section
    val scrollState = rememberScrollState()
    // Only the root view's height is used, to centre the target frame vertically.
    val rootH = LocalView.current
    // Restarts whenever TourEngine.scroll changes; a null id or an unknown frame does nothing.
    LaunchedEffect(TourEngine.scroll) {
        val id = TourEngine.scroll ?: return@LaunchedEffect
        val f = TourEngine.frame(id) ?: return@LaunchedEffect
        // Moves the frame's centre to half the root height. Example: scroll 300, frame centre y
        // 900, root height 1600 gives 300 + 900 − 800 = 400. A negative result is clamped to 0.
        val want = (scrollState.value + f.center.y - rootH.rootView.height / 2f).toInt().coerceAtLeast(0)
        scrollState.animateScrollTo(want, tween(400))
    }
    // The same scrollState is handed to PersonalPage, so the effect above scrolls the page that
    // actually holds these sections.
    PersonalPage("Cấu hình", onBack, scroll = scrollState) {
        // đổi tick (Trả về mặc định) thì đọc lại mọi giá trị đã nhớ
        key(tick) {
            // Tự cập nhật AGS trên máy đang theo dõi (máy có tin cập nhật); chưa có máy nào thì một dòng nhắc.
            GroupSection {
                val may = HostUpdateCenter.mayCauHinh()
                if (may != null) {
                    // The key joins the target's cacheKey with every info field passed in, so a
                    // change in any of them recreates CauHinhCapNhatView and drops its remembered
                    // state.
                    key("${may.target.cacheKey}|${may.info.cheDo}|${may.info.gio}|${may.info.choRanh}|${may.info.coCua}") {
                        Box(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) { CauHinhCapNhatView(may.session, may.target, may.info) }
                    }
                } else {
                    Text("Chưa thấy máy nào đang mở AGS — mở AGS trên máy tính rồi quay lại.",
                        Modifier.padding(horizontal = 16.dp, vertical = 12.dp).testTag("dòng chưa thấy máy ở mục cập nhật AGS"),
                        color = secondary, fontSize = 13.sp)
                }
            }

            GroupSection("Ô nhập prompt") {
                // Shadows the outer ctx with the same composition local.
                val ctx = LocalContext.current
                // Read once per key(tick) pass; after that the slider callback keeps state and
                // storage in step.
                var fontSize by remember { mutableStateOf(PromptPrefs.fontSp(ctx)) }
                Column(Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start) {
                    Row {
                        Text("Cỡ chữ ô prompt", color = Color.White, fontSize = 17.sp,
                            modifier = Modifier.weight(1f))
                        // One decimal is enough because the slider only yields half-point steps.
                        Text(String.format("%.1f pt", fontSize), color = secondary, fontFamily = FontFamily.Monospace)
                    }
                    // Each move stores the value right away, so there is no separate save step.
                    Slider(value = fontSize,
                        onValueChange = { v ->
                            fontSize = (v * 2f).roundToInt() / 2f
                            PromptPrefs.set(ctx, fontSize)
                        },
                        // The same 14..34 that PromptPrefs keeps the size in.
                        valueRange = 14f..34f)
                }
            }

            // Declared outside the group lambda but inside key(tick), so a reset re-reads both
            // values.
            var tFont by remember { mutableStateOf(AppPrefs.phoneFont(ctx)) }
            var follow by remember { mutableStateOf(AppPrefs.followBottomOnSend(ctx)) }
            GroupSection("Terminal",
                "Cỡ chữ terminal cũng chỉnh được ngay trong phiên (nút đổi cỡ). Chữ to quá thì tự hạ để còn tối thiểu 46 cột.") {
                Column(Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start) {
                    Row {
                        Text("Cỡ chữ terminal", color = Color.White, fontSize = 17.sp,
                            modifier = Modifier.weight(1f))
                        Text(String.format("%.1f pt", tFont), color = secondary, fontFamily = FontFamily.Monospace)
                    }
                    Slider(value = tFont,
                        onValueChange = { v ->
                            tFont = (v * 2f).roundToInt() / 2f
                            AppPrefs.p(ctx).edit().putFloat("ags.native.phoneFontSize", tFont).apply()
                        },
                        valueRange = 8f..20f)
                }
                RowDivider()
                // Stored under the key the reset row removes.
                ToggleRow("Gửi xong cuộn xuống cuối", follow) { v ->
                    follow = v
                    AppPrefs.p(ctx).edit().putBoolean("ags.native.followBottom", v).apply()
                }
            }

            // File suggest: bật tắt + chỉnh số giây giữ thẻ
            var fsOn by remember { mutableStateOf(FileSuggestPrefs.on(ctx)) }
            // The buttons keep it between 5 and 300 in 5-second steps; the value first loaded is
            // shown without clamping.
            var fsSec by remember { mutableStateOf(FileSuggestPrefs.seconds(ctx)) }
            GroupSection("Cấu hình File suggest",
                "Tối thiểu 5 giây. Kéo thẻ: lên nửa trên là Huỷ, xuống nửa dưới là Chèn vào chat.") {
                ToggleRow("Bật File suggest", fsOn) { v ->
                    fsOn = v; FileSuggestPrefs.setOn(ctx, v)
                }
                // The seconds row is composed only while the feature is on; its stored value is
                // kept while it is off.
                if (fsOn) {
                    RowDivider()
                    Row(Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The label shows the held state, which each button press updates together
                        // with the stored value.
                        Text("Giữ thẻ " + fsSec + " giây rồi tự bay đi",
                            color = Color.White, fontSize = 17.sp, modifier = Modifier.weight(1f))
                        // At 5, a press stays at 5 but still writes it.
                        TextButton(onClick = {
                            fsSec = (fsSec - 5).coerceAtLeast(5); FileSuggestPrefs.setSeconds(ctx, fsSec)
                        }) { Text("-5s") }
                        // Capped at 300.
                        TextButton(onClick = {
                            fsSec = (fsSec + 5).coerceAtMost(300); FileSuggestPrefs.setSeconds(ctx, fsSec)
                        }) { Text("+5s") }
                    }
                }
            }

            // Gần đây: số cuộc hiện ban đầu + hiện đủ tên cuộc chat
            val homePrefs = remember { ctx.getSharedPreferences("ags.home", Context.MODE_PRIVATE) }
            // Defaults to 20 when absent and is clamped to 1..50. The reset removes the key, so
            // this read gives 20 again.
            var recentN by remember { mutableStateOf(homePrefs.getInt("ags.home.recentInitial", 20).coerceIn(1, 50)) }
            // Defaults to true, which matches what the reset writes explicitly.
            var recentFull by remember { mutableStateOf(homePrefs.getBoolean("ags.home.recentFullTitle", true)) }
            GroupSection("Gần đây",
                "Mục Gần đây cao đúng số dòng này; 20 cuộc chat gần nhất cuộn bên trong. Tắt \"Hiện đủ tên\" thì tên dài bị cắt bằng …") {
                Row(Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("Hiện " + recentN + " cuộc chat",
                        color = Color.White, fontSize = 17.sp, modifier = Modifier.weight(1f))
                    // Decrements stop at 1 and increments at 50, the same range as the initial
                    // clamp.
                    TextButton(onClick = {
                        recentN = (recentN - 1).coerceAtLeast(1)
                        homePrefs.edit().putInt("ags.home.recentInitial", recentN).apply()
                    }) { Text("-") }
                    TextButton(onClick = {
                        recentN = (recentN + 1).coerceAtMost(50)
                        homePrefs.edit().putInt("ags.home.recentInitial", recentN).apply()
                    }) { Text("+") }
                }
                RowDivider()
                // Both the state and the store are written in one callback, so the switch and the
                // saved value cannot drift apart.
                ToggleRow("Hiện đủ tên cuộc chat", recentFull) { v ->
                    recentFull = v; homePrefs.edit().putBoolean("ags.home.recentFullTitle", v).apply()
                }
            }

            GroupSection("Sức khoẻ") {
                // tour trỏ vào công tắc bật ở đây
                Box(Modifier.tourAnchor("cfg.health")) {
                    // Read directly on each composition rather than held in remembered state.
                    val on = HealthPrefs.enabled(ctx)
                    ToggleRow("Bật tính năng sức khoẻ", on) { v ->
                        HealthPrefs.setEnabled(ctx, v)
                    }
                }
            }

            GroupSection("Đọc to (AGS Speak)",
                "Tốc độ · âm lượng · giọng máy/Edge. Edge gửi chữ qua host sau khi đồng ý.") {
                // The speak section handles its own settings.
                SpeakSettingsSection()
            }

            // The four RAM flags are seeded together; the reset removes all four keys.
            var ramShow by remember { mutableStateOf(AppPrefs.ramShow(ctx)) }
            var ramIcon by remember { mutableStateOf(AppPrefs.ramIcon(ctx)) }
            var ramText by remember { mutableStateOf(AppPrefs.ramText(ctx)) }
            var ramPct by remember { mutableStateOf(AppPrefs.ramPct(ctx)) }
            GroupSection("Thanh RAM",
                "RAM của máy tính đang chạy agent, hiện trên mép trên khung terminal. Bỏ hết các ô thì chỉ còn màu thanh và núm trống.") {
                ToggleRow("Hiện thanh RAM", ramShow) { v ->
                    ramShow = v; AppPrefs.p(ctx).edit().putBoolean("ags.ram.show", v).apply()
                }
                // The three detail switches are hidden while the bar is off, but their saved
                // values are kept.
                if (ramShow) {
                    RowDivider()
                    ToggleRow("Icon RAM", ramIcon) { v ->
                        ramIcon = v; AppPrefs.p(ctx).edit().putBoolean("ags.ram.icon", v).apply()
                    }
                    RowDivider()
                    ToggleRow("Con số xx/yyGB", ramText) { v ->
                        ramText = v; AppPrefs.p(ctx).edit().putBoolean("ags.ram.text", v).apply()
                    }
                    RowDivider()
                    ToggleRow("Con số x%", ramPct) { v ->
                        ramPct = v; AppPrefs.p(ctx).edit().putBoolean("ags.ram.pct", v).apply()
                    }
                }
            }

            GroupSection {
                Box(Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable {
                    // Removing keys lets each getter fall back to its own default. apply() updates
                    // SharedPreferences' in-memory copy at once, so the re-read after tick++
                    // already sees the change.
                    AppPrefs.p(ctx).edit()
                        .remove("ags.native.promptFontSize")
                        .remove("ags.prompt.fontSize")
                        .remove("ags.native.phoneFontSize").remove("ags.native.followBottom")
                        .remove("ags.ram.show").remove("ags.ram.icon").remove("ags.ram.text")
                        .remove("ags.ram.pct").apply()
                    // These stores are reset by writing explicit values rather than removing keys:
                    // health on, file suggest on, 30 seconds.
                    HealthPrefs.setEnabled(ctx, true)
                    FileSuggestPrefs.setOn(ctx, true)
                    FileSuggestPrefs.setSeconds(ctx, 30)
                    // Goes through a new getSharedPreferences call instead of the remembered
                    // homePrefs; the count falls back to its default of 20, and full titles are
                    // set to true.
                    ctx.getSharedPreferences("ags.home", Context.MODE_PRIVATE).edit()
                        .remove("ags.home.recentInitial")
                        .putBoolean("ags.home.recentFullTitle", true).apply()
                    // Runs last, so that every write above happens before key(tick) rebuilds the
                    // sections and reads the values again.
                    tick++
                }.padding(horizontal = 16.dp), contentAlignment = Alignment.CenterStart) {
                    // Styled as a link-like action in AgsColors.blue; the whole row, not just the
                    // text, is clickable.
                    Text("Trả về mặc định", color = AgsColors.blue, fontSize = 17.sp)
                }
            }
        }
    }
}
