/*
 * Draws the speech settings panel and writes each change straight back to storage, so there is no
 * separate save step. Each control reads its start value once, from ReplySpeaker, VoiceContract or
 * the shared prefs file, and keeps it in local state only so the screen redraws. Choosing a voice
 * passes through a consent gate: a cloud voice picked before consent is parked in pendingVoice and
 * applied only when the dialog is confirmed. The preview runs in a coroutine, and any message from
 * the speaker appears in a line at the bottom of the panel.
 */
package com.selvalio.ags.ui.speak

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Settings section for reading aloud: rate, volume, voice, summary and
 * progress speaking. Persists through [VoiceContract] and the shared
 * `ags.native` prefs file (`speakProgress` flag). [ReplySpeaker] plays the
 * speech and the preview.
 */
@Composable
fun SpeakSettingsSection() {
    val ctx = LocalContext.current
    // One ReplySpeaker is kept for the life of this composition, and the sliders and voice rows
    // call its setters directly.
    val speaker = remember { ReplySpeaker.get(ctx) }
    val scope = rememberCoroutineScope()
    // Start values are read only when the section first enters composition. Changes made elsewhere
    // while it is shown are not picked up.
    var rate by remember { mutableFloatStateOf(speaker.rate()) }
    var volume by remember { mutableFloatStateOf(speaker.volume()) }
    var selectedVoiceId by remember { mutableStateOf(speaker.voiceId()) }
    // Edge-TTS voices need consent before they can be selected; picking one
    // without it shows a consent dialog first.
    var edgeAsk by remember { mutableStateOf(false) }
    // Holds the voice id chosen while the consent dialog is open. It is only read when the dialog
    // is confirmed.
    var pendingVoice by remember { mutableStateOf("") }
    // Null hides the message line at the bottom of the panel.
    var toast by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row {
            Text("Tốc độ đọc", color = Color.White, fontSize = 17.sp,
                modifier = Modifier.weight(1f))
            // Shows two decimals, so a rate of 1.25 reads "1.25×".
            Text("${"%.2f".format(rate)}×", color = Color.White.copy(alpha = 0.7f),
                fontSize = 15.sp)
        }
        // Each drag step updates both local state and the speaker, so playback uses the new rate
        // at once.
        Slider(value = rate,
            onValueChange = { rate = it; speaker.setRate(it) },
            valueRange = 0.5f..1.8f)

        Row {
            Text("Âm lượng", color = Color.White, fontSize = 17.sp,
                modifier = Modifier.weight(1f))
            // The fraction is truncated to a whole percent, so 0.857 shows 85%.
            Text("${(volume * 100).toInt()}%", color = Color.White.copy(alpha = 0.7f),
                fontSize = 15.sp)
        }
        Slider(value = volume,
            onValueChange = { volume = it; speaker.setVolume(it) },
            valueRange = 0.1f..1.0f)

        Text("Giọng", color = Color.White, fontSize = 17.sp)
        EdgeTTS.voices.forEach { v ->
            val selected = selectedVoiceId == v.id
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp)
                    .clickable {
                        // A non-empty hostVoiceId marks a cloud voice. Local voices are selected
                        // at once, whether or not consent was given.
                        val cloud = v.hostVoiceId.isNotEmpty()
                        if (cloud && !EdgeTTS.consented(ctx)) {
                            // Cloud voice + not yet approved: ask first, keep
                            // the current selection until the user agrees.
                            pendingVoice = v.id; edgeAsk = true
                        } else {
                            selectedVoiceId = v.id; speaker.setVoiceId(v.id)
                        }
                    }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    (if (selected) "●  " else "○  ") + v.label,
                    color = if (selected) Color(0xFF8BC34A) else Color.White,
                    fontSize = 16.sp
                )
            }
        }

        // These remembers sit inside the Column's content but still keep their values across
        // redraws of the section.
        var summaryOn by remember { mutableStateOf(VoiceContract.summaryOn(ctx)) }
        var summaryWords by remember { mutableStateOf(VoiceContract.summaryWords(ctx)) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Đọc tóm tắt", color = Color.White, fontSize = 17.sp,
                modifier = Modifier.weight(1f))
            Switch(summaryOn,
                { summaryOn = it; VoiceContract.setSummaryOn(ctx, it) })
        }
        if (summaryOn) {
            Row {
                Text("Tối đa chữ", color = Color.White.copy(alpha = 0.8f), fontSize = 15.sp,
                    modifier = Modifier.weight(1f))
                Text("$summaryWords từ",
                    color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
            }
            // steps = 6 gives eight stops between 30 and 100 (30, 40, … 100). After writing, the
            // value is read back from VoiceContract, so the label shows what was actually stored.
            Slider(summaryWords.toFloat(),
                { VoiceContract.setSummaryWords(ctx, it.toInt()); summaryWords = VoiceContract.summaryWords(ctx) },
                valueRange = 30f..100f, steps = 6)
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Đọc tiến độ (start/progress)", color = Color.White, fontSize = 17.sp,
                modifier = Modifier.weight(1f))
            // Flag kept in the shared ags.native prefs file.
            var progOn by remember {
                // Mode 0 is a private prefs file. The key repeats the file name as a prefix
                // ("ags.native.speakProgress").
                mutableStateOf(ctx.getSharedPreferences("ags.native", 0)
                    .getBoolean("ags.native.speakProgress", false))
            }
            Switch(progOn, { b ->
                progOn = b
                // apply() writes in the background, so the switch changes at once without waiting
                // for the disk.
                ctx.getSharedPreferences("ags.native", 0).edit()
                    .putBoolean("ags.native.speakProgress", b).apply()
            })
        }

        TextButton(onClick = {
            scope.launch {
                // The callback is set again on every press so that speaker messages land in this
                // composition's toast state.
                speaker.onToast = { toast = it }
                speaker.preview()
            }
        }) { Text("▶ Nghe thử") }

        // Nothing in this panel clears the toast, so the last message stays until the section is
        // rebuilt.
        toast?.let { Text(it, color = Color(0xFFFFB74D), fontSize = 13.sp) }
    }

    if (edgeAsk) {
        // Dismissing or cancelling leaves consent unset and the current voice unchanged. Only
        // confirming records consent and applies pendingVoice.
        AlertDialog(
            onDismissRequest = { edgeAsk = false },
            title = { Text("Giọng Edge-TTS dùng giọng Microsoft (cần internet)") },
            text = { Text("Chữ đọc sẽ được gửi tới dịch vụ của Microsoft.") },
            confirmButton = { TextButton(onClick = {
                EdgeTTS.setConsented(ctx, true)
                selectedVoiceId = pendingVoice; speaker.setVoiceId(pendingVoice)
                edgeAsk = false
            }) { Text("Đồng ý dùng Edge") } },
            dismissButton = { TextButton({ edgeAsk = false }) { Text("Huỷ") } }
        )
    }
}
