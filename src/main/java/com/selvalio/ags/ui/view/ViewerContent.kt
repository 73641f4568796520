/*
 * Shows the body of a viewer screen for one ViewItem. FileViewerContent fetches the item's text or
 * file on demand, then picks a renderer by kind: a WebView for HTML and markdown, a zoomable
 * bitmap for images, stacked page bitmaps for PDFs, a VideoView for audio and video, or an
 * open-externally prompt for anything else. Loaded payloads are stored in ViewerCenter.texts or
 * ViewerCenter.files under the item's cacheKey, and ViewerCenter.rev is bumped, so reopening the
 * same key skips the download. Error screens restart loading by bumping counters that the keyed
 * effects depend on.
 */
package com.selvalio.ags.ui.view

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.ViewItem
import com.selvalio.ags.data.ViewOrigin
import com.selvalio.ags.data.ViewerCenter
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.net.UIQueueSync
import com.selvalio.ags.ui.diag.AppToast
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.util.SharedCache
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Mở tệp bằng ứng dụng ngoài qua FileProvider; trả false nếu không mở được. */
fun openExternally(ctx: Context, file: File, mime: String? = null): Boolean = runCatching {
    // The URI is made for the copy that SharedCache.shareable returns, under the authority
    // packageName + ".files". Any failure becomes false through runCatching, including a missing
    // FileProvider path or having no app that handles the intent. NEW_TASK is needed because ctx
    // need not be an Activity. The read-grant flag lets the receiving app open the content URI.
    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", SharedCache.shareable(ctx, file))
    val type = mime
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase(Locale.ROOT))
        ?: "*/*"
    ctx.startActivity(
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
}.isSuccess

/** Tệp trên đĩa: đường dẫn cục bộ nếu có, nếu không thì bản đã tải trong bộ nhớ đệm. */
fun ViewItem.fileOnDisk(): File? = localPath?.let(::File) ?: ViewerCenter.files[cacheKey]

/** Nội dung chữ hiện có: bản đã tải trong bộ nhớ đệm, nếu không thì nội dung gốc. */
fun ViewItem.textNow(): String? = ViewerCenter.texts[cacheKey] ?: content

/**
 * Nội dung phía dưới thanh tiêu đề — tự lấy payload của [item].
 * @param onTap  chuyển cho trình xem ảnh.
 * @param onDismiss chuyển cho trình xem ảnh.
 * @param renderForm vẽ mục kiểu form.
 */
@Composable
fun FileViewerContent(
    item: ViewItem,
    session: AGSSession,
    target: ConvTarget,
    mockMode: Boolean,
    rev: Int,
    onTap: () -> Unit,
    onDismiss: () -> Unit,
    renderForm: @Composable (ViewItem) -> Unit,
) {
    val ctx = LocalContext.current
    // Every remembered state below is keyed on this value, so switching to an item with another
    // cacheKey throws away its text, file, error and retry counters.
    val key = item.cacheKey   // các state đĩa reset theo key

    // The seed order matches textNow (cache first, then the item's own content), and the next line
    // matches fileOnDisk.
    var text by remember(key) { mutableStateOf(ViewerCenter.texts[key] ?: item.content) }
    var file by remember(key) { mutableStateOf(item.localPath?.let(::File) ?: ViewerCenter.files[key]) }
    var error by remember(key) { mutableStateOf<String?>(null) }
    var loading by remember(key) { mutableStateOf(false) }
    // Chỉ chép lại tệp từ cuộc chat một lần cho mỗi lượt tải.
    var didReprepare by remember(key) { mutableStateOf(false) }
    // Bấm "Thử lại" ở màn lỗi tăng giá trị này để vòng tải chạy lại.
    var attempt by remember(key) { mutableStateOf(0) }

    // The effect restarts whenever the item key changes or attempt is bumped by the retry button.
    LaunchedEffect(key, attempt) {
        if (item.kind == "form") return@LaunchedEffect       // form: nội dung ở slot UI
        // On the first run only, loading is skipped if the payload this kind needs is already
        // there: text for text items, a file for the rest. Any retry (attempt > 0) always reloads,
        // even when a cached copy exists.
        if (attempt == 0 && (item.isText && text != null || !item.isText && file != null)) return@LaunchedEffect
        loading = true; error = null
        try {
            val lp = item.localPath
            // With a local path, only text items need reading. Non-text items already got their
            // file from localPath when the state was seeded.
            if (lp != null) {
                if (item.isText) {
                    text = withContext(Dispatchers.IO) { readFileTextOrNull(lp) }
                    // text is a delegated state var, so it cannot be smart-cast and needs !!. Only
                    // a successful read is cached.
                    if (text != null) { ViewerCenter.texts[key] = text!!; ViewerCenter.rev++ }
                    else error = "Không đọc được nội dung chữ"
                }
            } else if (mockMode) {
                // Mock mode never touches the network. It only fills text, from the item's content
                // or a placeholder built from the label.
                text = item.content ?: "AGS mock view\n\n# ${item.label}\nNội dung tệp mẫu.\n"
            } else {
                // Only a Remote origin can be fetched. Any other origin ends at the error screen.
                val origin = item.origin as? ViewOrigin.Remote
                if (origin == null) { error = "Không rõ lấy tệp ở đâu"; return@LaunchedEffect }
                // The URL is made relative by dropping one leading slash, so "/view/a.pdf" becomes
                // "view/a.pdf".
                val rel = origin.url.removePrefix("/")
                val client = HostClient(ctx, session, target)
                // Each download gets its own random directory, so repeated loads of the same file
                // name never overwrite each other. An empty name falls back to "tep" plus the
                // extension.
                val dir = SharedCache.dir(ctx, "ags-view-${UUID.randomUUID()}")
                val dest = dir.resolve(item.name.ifEmpty { "tep" + item.ext })
                try {
                    withContext(Dispatchers.IO) { downloadFile(client, rel, dest) }
                } catch (e: HostClient.HostException) {
                    // Chỉ mã 404 mới thử chép lại tệp; lỗi khác chuyển ra ngoài.
                    if (e.code != 404) throw e
                    // origin.path is the source file that re-preparing copies from. Without it
                    // there is nothing to copy again.
                    val rel0 = origin.path
                    if (rel0.isEmpty()) { error = "Không rõ đường dẫn tệp gốc"; return@LaunchedEffect }
                    // Re-preparing happens at most once per load cycle. Only the retry button
                    // clears this flag.
                    if (didReprepare) { error = "Không mở lại được bản xem của tệp này"; return@LaunchedEffect }
                    val conv = item.conv
                    if (conv.isNullOrEmpty()) {
                        error = "Tệp không còn bản xem tạm và thiếu cuộc chat để chép lại"; return@LaunchedEffect
                    }
                    // The flag is set before the call, so a failed copy still counts as the one
                    // allowed attempt.
                    didReprepare = true
                    try {
                        val fresh = withContext(Dispatchers.IO) { prepareViewItem(ctx, session, target, origin, item) }
                        // The fresh item is handed to ViewerCenter.open with the original
                        // conversation kept. This effect then returns with neither text, file nor
                        // error set, so this composable keeps showing the spinner.
                        ViewerCenter.open(fresh.copy(conv = item.conv))
                    } catch (g: UIQueueSync.OpenError.Gone) {
                        // Gone means the source no longer exists. Its original path is marked so
                        // it is not offered again.
                        ViewerCenter.markGone(rel0)
                        error = "Tệp không còn trên máy"
                    } catch (x: Exception) {
                        error = "Không chép lại được tệp: ${x.message}"
                    }
                    return@LaunchedEffect
                }
                // A text item whose download cannot be read as text falls back to being kept as a
                // file. Non-text items always keep the file.
                val t = if (item.isText) withContext(Dispatchers.IO) { readFileTextUtf8OrNull(dest) } else null
                if (t != null) { text = t; ViewerCenter.texts[key] = t }
                else { file = dest; ViewerCenter.files[key] = dest }
                ViewerCenter.rev++
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = "Không tải được tệp: ${e.message}"
        } finally { loading = false }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
      // Snapshotting the states into locals lets the when branches smart-cast them to non-null.
      val t = text; val f = file; val err = error
      // Branch order matters. Form comes first. Markdown and code need text, while the other kinds
      // need a file. Any file falls to ExternalOpen before the error check, so a present file
      // hides an error. With neither a payload nor an error, the spinner shows.
      when {
        item.kind == "form" -> renderForm(item)
        // Markdown becomes a full HTML page loaded with no base URL and JavaScript off.
        item.kind == "markdown" && t != null -> HtmlView(MarkdownHtml.page(MarkdownHtml.render(t)), null, false)
        item.kind == "code" && t != null -> SelectionContainer {
            Text(
                t,
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
                color = Color(0xFFE5E5EA), fontSize = 13.sp, fontFamily = FontFamily.Monospace,
            )
        }
        item.kind == "image" && f != null -> {
            // Remembered per context and file, so ImageContent receives the same lambda across
            // recompositions.
            val onFail = remember(ctx, f) { { openExternally(ctx, f); Unit } }
            ImageContent(f, rev, onTap, onDismiss, onFail)
        }
        item.kind == "html" && f != null -> {
            val origin = item.origin as? ViewOrigin.Remote
            // A Remote URL that AgsViewScheme maps to a root directory is loaded under the
            // scheme's page URL, so the page's relative links resolve through that scheme.
            // Otherwise the base is the file's parent directory.
            val root = origin?.let { AgsViewScheme.rootDir(it.url) }
            // An unreadable file renders as an empty page rather than failing.
            val html = runCatching { f.readText() }.getOrDefault("")
            // Study mode requires a Remote origin as well as the item's flag.
            val study = item.study && origin != null
            if (root != null && origin != null) {
                HtmlView(
                    html, AgsViewScheme.pageURL(AgsViewScheme.pagePath(origin.url)),
                    js = true, agsRootDir = root, session = session, target = target, study = study,
                )
            } else {
                HtmlView(html, baseUrl = f.parentFile?.toURI()?.toString(),
                         js = true, agsRootDir = null, session = session, target = target, study = study)
            }
        }
        // PDFs, media and everything else only reach their branches once a file exists.
        item.kind == "pdf" && f != null -> PdfContent(f)
        (item.kind == "video" || item.kind == "audio") && f != null -> MediaContent(f)
        // Kiểu khác đã có tệp → mời mở bằng ứng dụng ngoài.
        f != null -> ExternalOpen(item, f)
        err != null -> Column(
            Modifier.align(Alignment.Center).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("⚠", fontSize = 34.sp, color = AgsColors.orange)
            Text(err, color = AgsColors.secondaryLabel, textAlign = TextAlign.Center)
            // Retry clears the once-only re-prepare guard and bumps attempt, which restarts the
            // effect and bypasses the skip-if-cached check.
            Text(
                "Thử lại",
                Modifier.clip(RoundedCornerShape(10.dp)).background(AgsColors.blue)
                    .clickable { didReprepare = false; attempt++ }
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                color = Color.White,
            )
        }
        // Còn đang tải.
        else -> Column(
            Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) { CircularProgressIndicator(Modifier.size(28.dp)); Text("Đang mở ${item.name}…", color = AgsColors.secondaryLabel, fontSize = 12.sp) }
      }
    }
}

// ── HTML trong app ──
// JS, truy cập tệp và các cầu nối JS chỉ bật khi js=true.
@SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
@Composable
private fun HtmlView(html: String, baseUrl: String?, js: Boolean,
                     agsRootDir: String? = null, session: AGSSession? = null, target: ConvTarget? = null,
                     study: Boolean = false) {
    // One gesture handler lives per composition and is released when the view leaves the
    // composition.
    val gesture = remember { AgsGestureHandler() }
    DisposableEffect(Unit) { GestureDisposable(gesture) }
    // The factory configures the WebView once. The update block stores the last loaded HTML in the
    // view's tag, so recomposing with the same HTML does not reload the page.
    AndroidView(factory = { c -> WebView(c).apply {
        setBackgroundColor(android.graphics.Color.WHITE)
        settings.javaScriptEnabled = js
        // File access follows the js flag, so the markdown view (js = false) gets neither scripts
        // nor file access.
        settings.allowFileAccess = js
        // Cho phép pinch-zoom nhưng ẩn nút +/-.
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        if (js) {
            // Pages reach these objects under the names "AgsFile" and "agsGesture". The study
            // bridge is added only when both session and target are given.
            addJavascriptInterface(AgsFileBridge(c), "AgsFile")
            addJavascriptInterface(GestureBridge(gesture), "agsGesture")
            // Ghi chú từ trang (shim AgsGhiChu mà ViewerWebClient tiêm) đi qua AgsGhiChuBus.
            AgsGhiChu.install(this) { AgsGhiChuBus.emit(it) }
            // Cầu nối học tập chỉ nối khi có đủ phiên và cuộc chat.
            if (study && session != null && target != null)
                addJavascriptInterface(StudyChamJs(c, session, target), "agsStudyNative")
        }
        // Tải liên kết http(s) qua DownloadManager vào thư mục Downloads riêng của app.
        setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            if (url.startsWith("http")) runCatching {
                // The file name is guessed from the URL, the Content-Disposition header and the
                // MIME type. The same name is used for the notification title and the destination
                // file.
                val name = URLUtil.guessFileName(url, contentDisposition, mimeType)
                val req = DownloadManager.Request(Uri.parse(url))
                    .setTitle(name).setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(c, Environment.DIRECTORY_DOWNLOADS, name)
                (c.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
                AppToast.show("Đang tải $name…")
            }.onFailure { AppToast.show("Không tải được file") }
        }
        settings.setAllowFileAccessFromFileURLs(false); settings.setAllowUniversalAccessFromFileURLs(false)
        settings.setAllowContentAccess(false)
        // The client gets the same js, base URL and scheme root, so request handling matches the
        // page's settings.
        webViewClient = ViewerWebClient(js, baseUrl, c, agsRootDir, session, target, baseUrl)
    } }, modifier = Modifier.fillMaxSize(),
        update = { w -> if (w.tag != html) { w.tag = html; w.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null) } })
}

// ── Ảnh: vừa khung + zoom ───────────

@Composable
private fun ImageContent(
    file: File, rev: Int,
    onTap: () -> Unit, onDismiss: () -> Unit, onFail: () -> Unit,
) {
    // Bấm "Thử lại" tăng retry để giải mã lại.
    val retry = remember(file.path) { mutableStateOf(0) }
    // The decode key is rev plus the retry count, so bumping either one starts a new decode. For
    // example, rev 3 with one retry gives key 4.
    val state by produceBitmap(file, rev + retry.value)
    val bmp = state.first
    when {
        bmp != null -> ZoomableShot(bmp, null, Modifier.fillMaxSize(), onTap, onDismiss)
        // The error flag is true only after a decode finished and returned null. While decoding,
        // both parts are null/false, which shows the spinner.
        state.second -> Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        ) {
            Text("⚠ Không giải mã được ảnh", color = AgsColors.orange, fontSize = 15.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                Text(
                    "Thử lại",
                    Modifier.clip(RoundedCornerShape(10.dp)).background(AgsColors.blue)
                        .clickable { retry.value++ }
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                    color = Color.White,
                )
                // onFail hands the same file to an external app.
                Text(
                    "Mở bằng ứng dụng khác",
                    Modifier.clip(RoundedCornerShape(10.dp))
                        .border(1.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(10.dp))
                        .clickable(onClick = onFail)
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                    color = Color.White,
                )
            }
        }
        else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(28.dp)) }
    }
}

// Trả (ảnh, lỗi): ảnh null và lỗi=true khi giải mã thất bại.
@Composable
private fun produceBitmap(
    file: File, rev: Int,
): State<Pair<ImageBitmap?, Boolean>> =
    produceState<Pair<ImageBitmap?, Boolean>>(null to false, file.path, rev) {
        // Reset first, so a retry shows the spinner instead of the previous error while the new
        // decode runs.
        value = null to false
        val b = withContext(Dispatchers.IO) { loadBitmap(file) }
        value = b to (b == null)
    }

// ── PDF: các trang xếp dọc + zoom ───

@Composable
private fun PdfContent(file: File) {
    // Khóa theo đường dẫn tệp.
    val pages = produceState<List<ImageBitmap>?>(null, file.path) {
        // null means still rendering. An empty list means no page could be produced.
        value = withContext(Dispatchers.IO) { loadPdfPages(file) }
    }.value
    when {
        pages == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(28.dp)) }
        // The fallback prompt is built from a placeholder item made from the file's path.
        pages.isEmpty() -> ExternalOpenPlain(file)   // không dựng được trang → mở ngoài app
        else -> {
            // Scale and horizontal pan are shared between the gesture handler, which writes them,
            // and the graphics layer, which reads them.
            val scale = remember { mutableFloatStateOf(1f) }
            val panX = remember { mutableFloatStateOf(0f) }
            Box(
                Modifier.fillMaxSize().background(Color(0xFF3A3A3C)).clipToBounds()
                    .pointerInput(Unit) { awaitEachGesture { handlePdfGesture(scale, panX) } },
                contentAlignment = Alignment.TopStart,
            ) {
                LazyColumn(
                    Modifier.fillMaxSize().graphicsLayer {
                        // The transform applies to the whole column, so every page zooms together.
                        // Vertical movement still comes from the list's own scrolling.
                        scaleX = scale.floatValue; scaleY = scale.floatValue; translationX = panX.floatValue
                    },
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) { items(pages) { page -> PdfPage(page) } }
            }
        }
    }
}

// ── Video / âm thanh ──

@Composable
private fun MediaContent(file: File) {
    AndroidView(
        factory = { c -> VideoView(c).apply {
            // Audio and video share this VideoView. The controller is anchored to the view, and
            // playback starts as soon as the file is prepared.
            val mc = MediaController(c); mc.setAnchorView(this)
            setMediaController(mc); setVideoPath(file.path); setOnPreparedListener { start() }
        } },
        modifier = Modifier.fillMaxSize().background(Color.Black),
        onRelease = { it.stopPlayback() },
    )
}

// ── Mở ngoài app ──

@Composable
private fun ExternalOpen(item: ViewItem, file: File) {
    val ctx = LocalContext.current
    LaunchedEffect(file.path) { }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text(item.name, color = Color.White, fontSize = 17.sp, textAlign = TextAlign.Center)
        // Integer division gives whole kilobytes: 1536 bytes show as 1 KB, and anything under 1024
        // bytes shows as 0 KB.
        Text("${ViewItem.kindLabel(item.kind)} · ${file.length() / 1024} KB",
            color = AgsColors.secondaryLabel, fontSize = 13.sp)
        Text(
            "Mở bằng ứng dụng khác",
            Modifier.clip(RoundedCornerShape(10.dp)).background(AgsColors.blue)
                .clickable {
                    // openExternally returns false when no app accepts the file, and that case is
                    // reported with a toast.
                    if (!openExternally(ctx, file)) AppToast.show("Máy chưa có ứng dụng mở loại tệp này")
                }
                .padding(horizontal = 20.dp, vertical = 12.dp),
            color = Color.White, fontSize = 16.sp,
        )
    }
}

/**
 * Used where only a file is known: a local ViewItem is built from its path so that ExternalOpen
 * can show a name and kind.
 */
@Composable
private fun ExternalOpenPlain(file: File) = ExternalOpen(ViewItem.local(file.path), file)
