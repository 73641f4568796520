/*
 * Shows a full-screen chat about one inbox attachment: a header with a close action, an optional
 * banner, a scrolling message list and an input row. All conversation state lives in remembered
 * Compose state inside ModelChatSheet, so it lasts only while the sheet stays in composition. Each
 * send appends the user turn, waits briefly, then appends a locally built reply that quotes the
 * question, the attachment name and up to 120 characters from the start of the file. In debug
 * builds only, intent extras on the hosting Activity can add one user turn and one model turn
 * once, on first composition.
 */
package com.selvalio.ags.ui.inbox

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.data.AgsInbox
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Placeholder “Chat với Agent” sheet: bubbles + input row, model-off banner,
 * empty-state suggestions. Replies are local stubs.
 */
@Composable
fun ModelChatSheet(
    attachment: AgsInbox.Item,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    // Runs during composition, so it is called on every recomposition, not just once.
    AgsInbox.ensure(ctx)
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateListOf<ChatMsg>() }
    val input = remember { mutableStateOf("") }
    val running = remember { mutableStateOf(false) }
    // The initial value is read once from SummarizeCenter.canRun on first composition. After that
    // it changes only when the banner is tapped, so a later change in canRun does not show the
    // banner again.
    val showAiBanner = remember { mutableStateOf(!SummarizeCenter.canRun) }
    val listState = rememberLazyListState()

    // Debug-only seeding: the hosting Activity's intent extras can pre-fill one chat turn.
    LaunchedEffect(Unit) {
        if (BuildConfig.DEBUG) {
            // Unwraps ContextWrapper layers until it reaches one whose baseContext is not a
            // ContextWrapper. The first Activity found is used, and the result is null if the
            // chain holds none.
            val act = generateSequence(ctx) { (it as? ContextWrapper)?.baseContext }
                .filterIsInstance<Activity>()
                .firstOrNull()
            act?.intent?.let { intent ->
                // Seeds a model reply containing a Drive file link.
                if (intent.getBooleanExtra("ags.debug.seedD7LlmLink", false)) {
                    val llmLink = "https://drive.google.com/file/d/1AbCdEfGhIjKlMnOpQrStUvWxYz0123456/view?usp=sharing"
                    messages += ChatMsg("user", "Gửi tôi link file nhé")
                    messages += ChatMsg("model", "Đây là link: $llmLink. Bạn bấm vào để mở, hoặc xem ($llmLink).")
                } else if (intent.getBooleanExtra("ags.debug.seedAgentChat", false)) {
                    messages += ChatMsg("user", "Tóm tắt")
                    messages += ChatMsg("model", "(lab) Stub trả lời về ${attachment.name}.")
                }
            }
        }
    }

    // Shared by the Send button and the suggestion chips, so both paths go through the same
    // trimming and guards.
    fun send(textArg: String) {
        val t = textArg.trim()
        // Blank or whitespace-only text is dropped. While a reply is pending, new sends are
        // ignored, so at most one reply coroutine is in flight.
        if (t.isEmpty() || running.value) return
        messages += ChatMsg("user", t)
        // The field is cleared even when the text came from a chip, which would discard anything
        // typed before the chip was tapped.
        input.value = ""
        running.value = true
        // The coroutine belongs to the composition's scope. If the sheet leaves composition during
        // the delay, the reply is cancelled and never appended.
        scope.launch {
            delay(280)
            // Any failure while reading, such as a missing file, becomes an empty string, so the
            // reply simply leaves out the excerpt.
            val peek = runCatching { File(attachment.path).readText().take(200) }.getOrDefault("")
            val reply = buildString {
                append("(lab) Trả lời stub cho «")
                append(t)
                append("» về ")
                append(attachment.name)
                append(".")
                // Only 120 of the 200 characters read are shown. For example, a 500-character file
                // gives a 200-character peek and a 120-character excerpt.
                if (peek.isNotBlank()) {
                    append("\n\nĐoạn đầu tệp: ")
                    append(peek.take(120))
                }
            }
            messages += ChatMsg("model", reply)
            running.value = false
            // The list is never empty here, because a user turn was just added. The
            // coerceAtLeast(0) only prevents a -1 index.
            listState.animateScrollToItem(messages.lastIndex.coerceAtLeast(0))
        }
    }

    // The list takes weight 1f, so it fills whatever height the header, banner and input row leave
    // over, and the input row stays pinned to the bottom.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF1C1C1E)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                "Đóng",
                color = Color(0xFF0A84FF),
                fontSize = 17.sp,
                modifier = Modifier.clickable { onClose() },
            )
            // Two equal-weight spacers place the title between the close text and the trailing
            // box.
            Spacer(Modifier.weight(1f))
            Text(
                "Chat với Agent",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            // The box has no content; its horizontal padding only reserves 16dp of width on the
            // trailing side.
            Box(Modifier.padding(horizontal = 8.dp))
        }
        // Tapping the banner only hides it for this composition and starts nothing else.
        if (showAiBanner.value) {
            Text(
                "Chưa cài Bộ AI offline — bấm để cài",
                color = Color(0xFFFF9F0A),
                fontSize = 14.sp,
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .clickable { showAiBanner.value = false }
                    .padding(bottom = 8.dp),
            )
        }
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The empty state is a list item, not a separate layout. It disappears as soon as the
            // first user message is added.
            if (messages.isEmpty()) {
                item {
                    Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            "Hỏi gì về tệp này?",
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            attachment.name,
                            color = Color.White.copy(alpha = 0.45f),
                            fontSize = 13.sp,
                            modifier = Modifier.padding(top = 6.dp),
                        )
                        Spacer(Modifier.height(16.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Tapping a chip sends its label straight away; if a reply is already
                            // running, the tap does nothing.
                            listOf("Tóm tắt", "Ý chính và việc cần làm").forEach { label ->
                                Text(
                                    label,
                                    color = Color.White,
                                    fontSize = 13.sp,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(20.dp))
                                        .background(Color.White.copy(alpha = 0.12f))
                                        .clickable { send(label) }
                                        .padding(horizontal = 12.dp, vertical = 8.dp),
                                )
                            }
                        }
                    }
                }
            }
            // Items are keyed by ChatMsg.id, and LazyColumn requires these keys to be distinct
            // among the messages.
            items(
                count = messages.size,
                key = { idx -> messages[idx].id },
            ) { idx ->
                val msg = messages[idx]
                // Only the exact role "user" is treated as the sender. Every other role, including
                // "model", is drawn on the start side.
                val isUser = msg.role == "user"
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
                ) {
                    Text(
                        msg.text,
                        color = Color.White,
                        fontSize = 15.sp,
                        modifier = Modifier
                            .clip(
                                RoundedCornerShape(
                                    topStart = 14.dp,
                                    topEnd = 14.dp,
                                    bottomStart = if (isUser) 14.dp else 4.dp,
                                    bottomEnd = if (isUser) 4.dp else 14.dp,
                                ),
                            )
                            .background(if (isUser) Color(0xFF1E56B0) else Color(0xFF2C2C2E))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                    )
                }
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFF2C2C2E))
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            BasicTextField(
                value = input.value,
                onValueChange = { input.value = it },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White.copy(alpha = 0.08f))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
                singleLine = false,
                cursorBrush = SolidColor(Color(0xFF0A84FF)),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The hint shows only when the field is truly empty. Whitespace hides it,
                        // yet Send stays disabled because of the isNotBlank check.
                        if (input.value.isEmpty()) {
                            Text(
                                "Nhập câu hỏi…",
                                color = Color.White.copy(alpha = 0.35f),
                                fontSize = 16.sp,
                            )
                        }
                        inner()
                    }
                },
            )
            // The colour and the enabled flag use the same condition as the early return in send,
            // so a greyed-out button is also a non-clickable one.
            Text(
                "Gửi",
                color = if (input.value.isNotBlank() && !running.value) Color(0xFF0A84FF) else Color.White.copy(alpha = 0.3f),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .clickable(enabled = input.value.isNotBlank() && !running.value) { send(input.value) }
                    .padding(8.dp),
            )
        }
    }
}
