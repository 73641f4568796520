/*
 * A Compose screen where the user pastes a link and asks an agent to fetch it. The send row is
 * clickable only when no send is running and AgsvLinkNguon.hopLe accepts the current text. A click
 * launches gui in the screen's coroutine scope. gui builds a message with AgsvLinkNguon.loiNhan
 * and awaits the caller's guiAgentGan. The four remembered values link, dang, loi and xong are
 * written back through setter lambdas, which redraws the spinner, the error line and the done
 * line.
 */
package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.ui.theme.AgsColors
import kotlinx.coroutines.launch

/** MÀN "TỪ LINK" — dán link YouTube/TikTok → gửi lời nhắn cho agent phụ trách tải về.
 *  Lời gọi agent do caller truyền (guiAgentGan). */
@Composable
fun AgsvTuLinkView(
    pid: String,
    nhac: Boolean,
    sau: Int? = null,
    onBack: () -> Unit,
    guiAgentGan: suspend (String) -> Unit
) {
    // This scope is tied to the composition, so a send still suspended in guiAgentGan is cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // These use remember rather than rememberSaveable, so typed text and send status survive
    // recomposition but not a configuration change.
    var link by remember { mutableStateOf("") }
    var dang by remember { mutableStateOf(false) }
    var loi by remember { mutableStateOf("") }
    var xong by remember { mutableStateOf(false) }
    val sec = Color(0x99EBEBF5)

    // The 56dp top bar stays fixed, and only the column below it scrolls.
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Box(Modifier.fillMaxWidth().height(56.dp), contentAlignment = Alignment.TopStart) {
            // The 40dp circle is clipped and made clickable before the inner padding is applied,
            // so the whole circle is tappable while the padding only shifts the glyph inside it.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBackIos, contentDescription = "Quay lại",
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 12.dp).size(40.dp)
                    .clip(RoundedCornerShape(20.dp)).background(Color(0xFF2C2C2E)).clickable { onBack() }
                    .padding(start = 14.dp, top = 11.dp, end = 8.dp, bottom = 11.dp),
                tint = Color.White
            )
            // nhac only changes the texts on this screen, and the same flag is also passed to
            // loiNhan.
            Text(
                if (nhac) "Nhạc từ link" else "Video từ link",
                modifier = Modifier.align(Alignment.Center),
                color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold
            )
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 18.dp)
        ) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(10.dp))
                    .background(AgsColors.cell)
            ) {
                // The Uri keyboard has autocorrect and capitalization turned off, so a typed or
                // pasted link is not altered before hopLe sees it.
                BasicTextField(
                    value = link,
                    onValueChange = { link = it },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp)
                        .testTag("xvid-link-field"),
                    textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Uri
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(AgsColors.blue),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.TopStart) {
                            // The placeholder is drawn under inner() only while link is empty, so
                            // it disappears as soon as one character is entered.
                            if (link.isEmpty()) Text(
                                if (nhac) "Dán link YouTube/TikTok (nhạc)" else "Dán link YouTube/TikTok (video)",
                                color = Color(0x4DEBEBF5), fontSize = 17.sp
                            )
                            inner()
                        }
                    }
                )
                // This is a half-dp separator that starts 16dp in, lining up with the field's text
                // rather than the card edge.
                Box(Modifier.fillMaxWidth().padding(start = 16.dp).height(0.5.dp).background(AgsColors.separator))
                Text(
                    "Bản quyền: chỉ dùng video/nhạc của bạn hoặc được phép sử dụng. Bạn tự chịu trách nhiệm về nội dung tải từ link.",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 11.dp).testTag("xvid-banquyen"),
                    color = AgsColors.orange, fontSize = 13.sp
                )
            }
            Text(
                "Chỉ nhận link https của youtube.com, youtu.be, tiktok.com. Agent phụ trách sẽ tải trên máy giữ dự án (tối đa 10 phút, 300MB).",
                modifier = Modifier.padding(start = 32.dp, top = 6.dp, end = 32.dp), color = sec, fontSize = 13.sp
            )
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 22.dp)
                    .clip(RoundedCornerShape(10.dp)).background(AgsColors.cell)
            ) {
                // z1 is recomputed on every recomposition. Because it is false while dang is true,
                // a second tap cannot start a parallel send until the first finishes.
                val z1 = !dang && AgsvLinkNguon.hopLe(link)
                Row(
                    Modifier.fillMaxWidth()
                        .clickable(enabled = z1) {
                            // The value of link at tap time goes to gui. Later edits to the field
                            // do not change a send that is already running.
                            scope.launch { gui(guiAgentGan, pid, nhac, sau, link, { loi = it }, { dang = it }, { xong = it }) }
                        }
                        .padding(horizontal = 16.dp, vertical = 11.dp)
                        .testTag("xvid-link-gui"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The spinner appears only while dang is true, between setDang(true) and the
                    // finally block in gui.
                    if (dang) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Color(0xFF8E8E93))
                    Text(
                        if (nhac) "Tải nhạc từ link" else "Tải video từ link",
                        color = if (z1) AgsColors.blue else Color(0x4DEBEBF5), fontSize = 17.sp
                    )
                }
                // An empty loi is treated as no error. gui clears it when a send starts and sets
                // it on a failed check or an exception.
                if (loi.isNotEmpty()) Text(
                    loi, modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 11.dp),
                    color = AgsColors.red, fontSize = 12.sp
                )
                // xong stays true after a success until the next send resets it.
                if (xong) Text(
                    "Đã gửi cho agent phụ trách — video sẽ đổi khi agent tải xong.",
                    modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 11.dp).testTag("xvid-link-xong"),
                    color = AgsColors.green, fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * gui touches no UI directly and reports all results through the three setters. Its order is:
 * check, mark busy, await the agent call, record the outcome, clear busy.
 */
private suspend fun gui(
    guiAgentGan: suspend (String) -> Unit,
    pid: String,
    nhac: Boolean,
    sau: Int?,
    link: String,
    setLoi: (String) -> Unit,
    setDang: (Boolean) -> Unit,
    setXong: (Boolean) -> Unit
) {
    // If the check fails, gui returns before dang or xong change, so only the error line updates.
    if (!AgsvLinkNguon.hopLe(link)) {
        setLoi("Link không hợp lệ — chỉ nhận https://youtube.com, youtu.be, tiktok.com")
        return
    }
    // The old error is cleared and xong reset before the await, so a previous outcome does not
    // stay on screen during a new send.
    setDang(true); setLoi(""); setXong(false)
    try {
        // setXong(true) runs only if guiAgentGan returns without throwing.
        guiAgentGan(AgsvLinkNguon.loiNhan(pid, link, nhac, sau))
        setXong(true)
    } catch (e: Exception) {
        // If the exception has no message, its class name is used, so loi is never left empty and
        // the error line always shows.
        setLoi(e.message ?: e.javaClass.simpleName)
    } finally {
        // dang is reset in finally on both success and failure, which re-enables the send row for
        // another attempt.
        setDang(false)
    }
}
