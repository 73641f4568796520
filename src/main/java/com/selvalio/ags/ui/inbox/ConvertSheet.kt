/*
 * Shows a dark full-screen sheet for converting a file. The user picks an input file from the
 * inbox, then picks an output format offered for that file's extension, and the resulting bytes
 * are imported back into the inbox. All state lives in remembered Compose values. The chosen
 * source sets the extension, and the extension sets the list of targets. A chosen target enables
 * the action button, which runs the conversion in a coroutine and reports through status and
 * onDone. Choosing a new input resets the target and any earlier result.
 */
package com.selvalio.ags.ui.inbox

import android.app.Activity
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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

import com.selvalio.ags.BuildConfig
import com.selvalio.ags.data.AgsInbox

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sheet chuyển đổi: người dùng chọn một tệp đầu vào từ Inbox, chọn định dạng đầu ra từ
 * [ConvertCatalog], rồi kết quả được lưu lại vào Inbox.
 */
@Composable
fun ConvertSheet(
    initial: AgsInbox.Item?,
    onClose: () -> Unit,
    onDone: (AgsInbox.Item) -> Unit,
) {
    val context = LocalContext.current
    // This call runs on every recomposition, not only once, and it comes before the
    // AgsInbox.list() call that seeds inboxSnapshot below.
    AgsInbox.ensure(context)
    // Coroutines launched from this scope are cancelled when the sheet leaves composition, so a
    // conversion still in flight stops and its status or onDone updates never happen.
    val scope = rememberCoroutineScope()

    // remember has no key, so source starts as initial and later changes to the initial parameter
    // are ignored.
    var source by remember { mutableStateOf(initial) }
    var target by remember { mutableStateOf<ConvertCatalog.Target?>(null) }
    // status holds three kinds of value. null shows nothing. The sentinel "running" disables the
    // button and hides the message. Any other string is shown as the result, green when it starts
    // with "Đã" and red otherwise.
    var status by remember { mutableStateOf<String?>(null) }
    var pickingInput by remember { mutableStateOf(false) }
    // This list is captured at first composition and refreshed only by the "Chọn từ Inbox" tap.
    // The "Đổi" link reopens the list as it was last captured.
    var inboxSnapshot by remember { mutableStateOf(AgsInbox.list()) }

    // Debug: intent extra đặt sẵn trạng thái "đã chuyển đổi xong".
    LaunchedEffect(Unit) {
        // This runs only in debug builds and only when the context is an Activity whose intent has
        // the extra set to true. A non-Activity context makes the safe-call chain null, and null
        // == true is false.
        if (BuildConfig.DEBUG && (context as? Activity)?.intent?.getBooleanExtra("ags.debug.seedConvertDone", false) == true) {
            status = "Đã lưu file stub vào Inbox"
        }
    }

    // The delegated state is copied into a local val so the null checks below can smart-cast it.
    val selected = source
    // "Clip.Final.MOV" gives "mov". A name with no dot, or one ending in a dot, gives "". A null
    // selection also gives "".
    val inputExt = selected?.name?.substringAfterLast('.', "")?.lowercase(Locale.ROOT) ?: ""
    // Without a selection the target list is empty. With one, ConvertCatalog alone decides which
    // targets exist for inputExt, and it may return none.
    val targets = if (selected == null) emptyList() else ConvertCatalog.targets(inputExt)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1C1C1E))
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Đóng", color = Color(0xFF0A84FF), fontSize = 17.sp, modifier = Modifier.clickable { onClose() })
            Spacer(Modifier.weight(1f))
            Text("Chuyển đổi", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Box(Modifier.padding(horizontal = 8.dp))
        }
        Spacer(Modifier.height(20.dp))

        Text("Tệp đầu vào", color = Color.White.copy(alpha = 0.55f), fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        if (selected != null) {
            Text(selected.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text(
                text = "${inputExt.uppercase(Locale.ROOT)} · ${selected.sizeText}",
                color = Color.White.copy(alpha = 0.45f),
                fontSize = 13.sp,
            )
            Text(
                text = "Đổi",
                color = Color(0xFF0A84FF),
                fontSize = 15.sp,
                modifier = Modifier.padding(top = 8.dp).clickable { pickingInput = true },
            )
        } else {
            // Chưa có tệp đầu vào: mở danh sách Inbox với ảnh chụp mới nhất.
            Text(
                text = "Chọn từ Inbox",
                color = Color(0xFF0A84FF),
                fontSize = 16.sp,
                modifier = Modifier.clickable {
                    pickingInput = true
                    inboxSnapshot = AgsInbox.list()
                },
            )
        }

        if (pickingInput) {
            Spacer(Modifier.height(12.dp))
            Text("Chọn tệp:", color = Color.White.copy(alpha = 0.55f), fontSize = 13.sp)
            // Each row replaces the source when tapped.
            inboxSnapshot.forEach { item ->
                Text(
                    item.name,
                    color = Color.White,
                    fontSize = 15.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            source = item
                            pickingInput = false
                            // Đổi tệp đầu vào → reset mục tiêu/trạng thái cũ.
                            target = null
                            status = null
                        }
                        .padding(vertical = 8.dp),
                )
            }
            if (inboxSnapshot.isEmpty()) {
                Text("Inbox trống.", color = Color.White.copy(alpha = 0.4f), fontSize = 14.sp)
            }
        }

        if (selected != null) {
            Spacer(Modifier.height(20.dp))
            Text("Định dạng đầu ra", color = Color.White.copy(alpha = 0.55f), fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))

            // Catalog không có mục tiêu cho đuôi của tệp này: nói rõ thay vì để trống.
            if (targets.isEmpty()) {
                Text(
                    "Chưa có định dạng nào chuyển được từ ${inputExt.uppercase(Locale.ROOT)}.",
                    color = Color.White.copy(alpha = 0.45f),
                    fontSize = 14.sp,
                )
            } else {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    targets.forEach { t ->
                        val isSelected = target?.ext == t.ext
                        Text(
                            text = t.label,
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (isSelected) Color(0xFF0A84FF) else Color.White.copy(alpha = 0.12f))
                                .clickable { target = t; status = null }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                        )
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
            // While status is "running" the button's clickable is disabled, which stops a second
            // conversion from launching over the first.
            val canConvert = target != null && status != "running"
            val actionLabel = when {
                status == "running" -> "Đang chuyển đổi…"
                // The !! is needed because target is a delegated var and cannot be smart-cast.
                target != null -> "Chuyển sang ${target!!.label}"
                else -> "Chọn định dạng"
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (canConvert) Color(0xFF0A84FF) else Color.White.copy(alpha = 0.12f))
                    .clickable(enabled = canConvert) {
                        // State is read again at click time. If the source or target is null, the
                        // tap does nothing.
                        val input = source ?: return@clickable
                        val chosenTarget = target ?: return@clickable
                        // status is set before the launch, so the next recomposition disables the
                        // button straight away.
                        status = "running"
                        scope.launch {
                            // Chuyển đổi cục bộ trên luồng IO, kết quả được nhập vào Inbox.
                            delay(400)
                            // The block's value is what importBytes returns, and it runs on
                            // Dispatchers.IO. Back on the main thread, a null result counts as
                            // failure.
                            val out = withContext(Dispatchers.IO) {
                                val srcFile = File(input.path)
                                val bytes = ConvertCatalog.stubConvert(srcFile, chosenTarget.ext)
                                // Only the last extension is replaced. For example,
                                // "song.final.wav" converted to m4a becomes "song.final.m4a". A
                                // name with no dot keeps the whole name, so "README" becomes
                                // "README.m4a".
                                val outName = "${input.name.substringBeforeLast('.')}.${chosenTarget.ext}"
                                // The kind passed to the inbox comes only from the target
                                // extension. Any extension not listed here is stored as "file".
                                val kind = when (chosenTarget.ext) {
                                    "mp4" -> "video"
                                    "wav", "m4a" -> "audio"
                                    "png", "jpg" -> "image"
                                    else -> "file"
                                }
                                AgsInbox.importBytes(outName, bytes, "convert", kind)
                            }
                            // onDone is called only on success, and only after status already
                            // shows the saved name.
                            if (out != null) {
                                status = "Đã lưu ${out.name} vào Inbox"
                                onDone(out)
                            } else {
                                status = "Không chuyển được — thử lại."
                            }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(actionLabel, color = Color.White, fontWeight = FontWeight.SemiBold)
            }

            // The "running" sentinel is never shown as text. Colour is chosen by the "Đã" prefix,
            // which the success messages here and in the debug seed carry and the failure message
            // does not.
            status?.takeIf { it != "running" }?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = if (it.startsWith("Đã")) Color(0xFF30D158) else Color(0xFFFF453A), fontSize = 14.sp)
            }
        }
    }
}
