/*
 * Drives the hands-free "Lái xe" chat screen. On entry it sets driving-mode flags on the shared
 * ReplySpeaker. It then loads the conversation and plays its clips, and after that a 400 ms
 * polling loop rebuilds the bubbles from the speaker's history and the clip store. Tapping a
 * bubble goes through bamBong, which tracks the playing bubble in phatID. The mic button records,
 * transcribes on a coroutine and passes the text to onSend. canhTiep sets up VoiceChatUpdates to
 * wait for a missing answer and raises chuaThayTraLoi if the wait expires.
 */
package com.selvalio.ags.ui.speak

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Màn "Lái xe": các bong bóng hỏi/đáp/clip của cuộc chat [conversationId] (chạm để nghe, kéo để
 * tua), nút mic đọc câu hỏi (nói → chữ trên máy → [onSend]), nghe thử giọng. Mở màn thì nạp tin mới
 * nhất và canh câu trả lời còn thiếu.
 */
@Composable
fun LaiXeScreen(
    session: AGSSession,
    target: ConvTarget,
    conversationId: Int,
    mockMode: Boolean,
    voiceUpdates: VoiceChatUpdates,
    onSend: (String) -> Boolean,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The speaker, recorder and clip store are remembered so the polling loop and the tap handlers
    // all work on the same instances across recompositions.
    val speaker = remember { ReplySpeaker.get(ctx) }
    val recorder = remember { VoiceRecorder(ctx) }
    val clipStore = remember { VoiceClipStore.get(ctx) }
    // phatID holds the id of the bubble now playing, or null. It picks the green highlight and
    // decides which slider shows real progress.
    val phatID = remember { mutableStateOf<String?>(null) }
    val playProgress = remember { mutableFloatStateOf(0f) }
    val toast = remember { mutableStateOf<String?>(null) }
    val chuaThayTraLoi = remember { mutableStateOf(false) }
    var bongs by remember { mutableStateOf(emptyList<LaiXeLogic.Bong>()) }
    var recording by remember { mutableStateOf(false) }
    // busy is true from the stop tap until transcription and sending finish. It disables the mic
    // button and shows "…".
    var busy by remember { mutableStateOf(false) }

    // The keyed Unit effect runs once per entry into the screen. Its last expression must be the
    // onDispose result, which LaiXeDisposeEffect builds from the speaker, the recorder and
    // voiceUpdates.
    DisposableEffect(Unit) {
        speaker.cheDoLaiXe = true; speaker.giuHangDoi = true
        // Speaker messages go into the same toast state that the mic flow uses, so they show in
        // the orange line above the button.
        speaker.onToast = { toast.value = it }
        LaiXeDisposeEffect(speaker, recorder, voiceUpdates)
    }
    // Keyed on conversationId, so switching to another conversation loads again and restarts. Clip
    // playback begins only after the load-and-wait call returns.
    LaunchedEffect(conversationId) {
        laiXeNapVaCanhTiep(mockMode, speaker, ctx, session, target, conversationId, voiceUpdates, chuaThayTraLoi)
        laiXePhatClip(clipStore, conversationId, speaker, phatID)
    }
    // Bubbles, play progress and the mic level follow the speaker, the clip store and the recorder.
    LaunchedEffect(conversationId) {
        while (true) {
            // The bubble list is rebuilt in full on every tick. It is not merged with the previous
            // list.
            bongs = LaiXeLogic.ghepBong(speaker.history(), clipStore.clips(conversationId), conversationId)
            // The duration guard avoids dividing by zero before a clip's length is known. The
            // ratio feeds the slider of the bubble in phatID.
            if (speaker.isPlayingClip && speaker.clipDuration > 0) playProgress.floatValue = (speaker.clipPosition / speaker.clipDuration).toFloat()
            // This clears the highlight once playback stops by any route, not just through the
            // coroutine in bamBong.
            if (!speaker.speaking && !speaker.isPlayingClip) phatID.value = null
            recorder.tick()
            // The loop ends only when the effect is cancelled, either when conversationId changes
            // or when the screen leaves composition.
            delay(400)
        }
    }

    Column(Modifier.fillMaxSize().background(Color.Black).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Lái xe", Modifier.weight(1f), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Nghe thử", Modifier.clickable { scope.launch { laiXePreview(speaker) } }.padding(8.dp), color = Color(0xFF0A84FF), fontSize = 15.sp)
            Text("✕", Modifier.clickable(onClick = onClose).padding(8.dp), color = Color.White, fontSize = 20.sp)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying items by bubble id keeps each row's state attached to its bubble when the
            // rebuilt list changes order or length.
            items(bongs, key = { it.id }) { b ->
                Column(Modifier.fillMaxWidth(), horizontalAlignment = if (b.cuaMinh) Alignment.End else Alignment.Start) {
                    // A bubble that is still waiting shows only "…". Otherwise the text is passed
                    // through LaiXeLogic.trich before it is shown.
                    Text(if (b.choCham) "…" else LaiXeLogic.trich(b.text),
                        Modifier.clip(RoundedCornerShape(14.dp))
                            .background(if (b.cuaMinh) Color(0xFF0A84FF) else if (phatID.value == b.id) Color(0xFF30D158).copy(alpha = 0.35f) else Color(0xFF2C2C2E))
                            .clickable(onClick = BamBongAction(speaker, scope, b, phatID, playProgress, toast)).padding(12.dp),
                        color = Color.White, fontSize = 17.sp)
                    if (b.clipID != null) Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only the bubble in phatID shows live progress; every other clip slider
                        // sits at 0.
                        Slider(if (phatID.value == b.id) playProgress.floatValue else 0f, BongSeekAction(speaker, b, phatID, playProgress), Modifier.weight(1f))
                        Text(LaiXeLogic.dinhDangGiay(b.duration), color = Color(0xFF8E8E93), fontSize = 12.sp)
                    }
                }
            }
        }
        (toast.value ?: if (chuaThayTraLoi.value) "Chưa thấy câu trả lời — mở lại để canh tiếp" else null)?.let {
            // A toast takes precedence over the not-yet-answered notice, and tapping this line
            // clears only the toast.
            Text(it, Modifier.fillMaxWidth().clickable { toast.value = null }.padding(12.dp), color = Color(0xFFFF9F0A), fontSize = 14.sp)
        }
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            // The button is red while recording and blue otherwise. enabled = !busy blocks a new
            // recording while the previous one is still being transcribed.
            Box(Modifier.size(96.dp).clip(CircleShape).background(if (recording) Color(0xFFFF3B30) else Color(0xFF0A84FF))
                .clickable(enabled = !busy) {
                    if (!recording) {
                        // Any reply playback is stopped before the recorder starts.
                        speaker.stop()
                        // start() reports success as a Boolean. On false the screen stays out of
                        // recording mode and shows the recorder's errorText.
                        recording = recorder.start()
                        if (!recording) toast.value = recorder.errorText
                    } else {
                        // busy is set before the coroutine is launched, so a quick second tap
                        // finds the button already disabled.
                        recorder.stop(); recording = false; busy = true
                        scope.launch {
                            // Any exception from transcription becomes an empty string. After
                            // trimming, that leads to the "not heard clearly" message.
                            val text = runCatching { recorder.transcribe() }.getOrDefault("").trim()
                            // The recording files are discarded after both success and failure,
                            // because runCatching has already absorbed any error.
                            recorder.discardFiles()
                            toast.value = when {
                                text.isEmpty() -> "Chưa nghe rõ, nói lại nhé"
                                // onSend returning true clears the toast. Returning false shows
                                // the "conversation not running" message.
                                onSend(text) -> null
                                else -> "Chưa gửi được: cuộc chat chưa chạy"
                            }
                            busy = false
                        }
                    }
                },
                contentAlignment = Alignment.Center) {
                Text(if (busy) "…" else if (recording) VoiceRecorder.elapsedText(recorder.elapsedMs) else "🎙", color = Color.White, fontSize = 26.sp)
            }
        }
    }
}

/** Chạm một bong bóng: đang phát thì dừng; clip thì phát clip; câu chữ thì đọc lên. */
internal fun bamBong(
    speaker: ReplySpeaker, scope: CoroutineScope, phatID: MutableState<String?>,
    playProgress: MutableFloatState, toast: MutableState<String?>, bong: LaiXeLogic.Bong,
) {
    // Bubbles whose audio is still being made, or which are still waiting, only show a toast and
    // never start playback.
    if (bong.dangTaoAudio || bong.choCham) { toast.value = "Đang tạo audio…"; return }
    // Tapping the bubble that is already playing acts as stop.
    if (phatID.value == bong.id) { speaker.stop(); phatID.value = null; return }
    phatID.value = bong.id
    // Progress is reset so the new bubble's slider does not briefly show the previous clip's
    // position.
    playProgress.floatValue = 0f
    scope.launch {
        val clip = bong.clipID
        // A bubble with a clip plays that clip; only bubbles without one are read aloud from their
        // text.
        if (clip != null) speaker.playClip(clip) else speaker.speakText(bong.text)
        // The highlight is cleared only if it still points at this bubble. A tap on another bubble
        // during playback has already moved phatID, and clearing it here would remove the newer
        // highlight.
        if (phatID.value == bong.id) phatID.value = null
    }
}

/**
 * Canh câu trả lời còn thiếu của [item] theo đường lùi (máy rảnh rồi tra agent-qa);
 * [chuaThayTraLoi] bật khi hết hạn mà chưa thấy.
 */
internal fun canhTiep(
    voiceUpdates: VoiceChatUpdates, target: ConvTarget, conv: Int, session: AGSSession,
    chuaThayTraLoi: MutableState<Boolean>, ctx: Context, item: ReplySpeaker.Item,
) {
    // voiceUpdates is pointed at this target, conversation and session before the wait starts.
    voiceUpdates.cauHinh(target, conv, session)
    // Clearing the flag hides any earlier timeout notice while the new wait runs.
    chuaThayTraLoi.value = false
    // A null question is sent as an empty string. Finishing clears the flag and expiring sets it,
    // so the notice reflects only the latest wait.
    voiceUpdates.choDuongLui(item.id, item.question.orEmpty(), "màn lái xe canh câu trả lời",
        onXong = { chuaThayTraLoi.value = false }, onHetHan = { chuaThayTraLoi.value = true })
}
