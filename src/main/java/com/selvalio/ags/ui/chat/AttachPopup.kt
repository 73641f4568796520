/*
 * Shows a popup anchored bottom-start for attaching images and files to a chat: two preference
 * switches, a strip of recent photos, and camera, gallery and file sources. Each source hands the
 * chosen URIs to onPick and then closes the popup. The switch values live in three Compose states
 * seeded from AttachPrefs and AttachFlags. On open, and after every switch change through
 * attachGat, they are re-read from those stores rather than taken from the switch, then reported
 * through onHdChange and onDocChange. With a HostClient, host calls run on Dispatchers.IO before
 * that re-read; without one, only the HD switch has any effect, and only locally.
 */
package com.selvalio.ags.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.util.SharedCache
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Attach popup: an HD toggle, a "Đọc hình tiết kiệm" toggle (hidden when the
 * host CU flag is set), the recent photos (needs the photos permission), and
 * a Camera / Gallery / File source row.
 */
@Composable
fun AttachPopup(
    onDismiss: () -> Unit,
    onHdChange: (Boolean) -> Unit = {},
    onPick: (List<Uri>) -> Unit,
    /** Host connection used to sync the toggles; null applies HD locally only. */
    client: HostClient? = null,
    onDocChange: (Boolean) -> Unit = {},
    toast: (String) -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded synchronously so the first frame shows the stored values; the LaunchedEffect below
    // overwrites them once the host sync returns.
    val hd = remember { mutableStateOf(AttachPrefs.hd(ctx)) }
    val doc = remember { mutableStateOf(AttachPrefs.readCheap(ctx)) }
    val hostCu = remember { mutableStateOf(AttachFlags.hostCu) }
    // On open: sync with the host (if any), then re-read the stored values.
    LaunchedEffect(Unit) {
        // syncAttachFlags runs on IO and must finish before the stored values are re-read. With no
        // client, the values are only re-read.
        if (client != null) withContext(Dispatchers.IO) {
            // Blocking host round trip kept off the main thread; if it throws, the effect's
            // coroutine ends and the re-read and callbacks below are skipped.
            syncAttachFlags(ctx, client)
        }
        // After withContext returns, execution is back on the composition's main dispatcher, so
        // these state writes and the callbacks run on the UI thread.
        hd.value = AttachPrefs.hd(ctx)
        doc.value = AttachPrefs.readCheap(ctx)
        hostCu.value = AttachFlags.hostCu
        // Report the refreshed values.
        onHdChange(hd.value)
        onDocChange(doc.value)
    }
    // Camera: target file in the shared cache, exposed through the file provider.
    val cameraFile = remember {
        // remember fixes the timestamped name, e.g. camera-<millis>.jpg, at first composition, so
        // every recomposition of this opening uses the same file; mkdirs makes sure the shared
        // directory exists.
        File(ctx.cacheDir, "shared").apply { mkdirs() }
            .let { File(it, "camera-${System.currentTimeMillis()}.jpg") }
    }
    val cameraUri = remember {
        val shareable = SharedCache.shareable(ctx, cameraFile)
        // FileProvider throws if no provider with this authority (package name plus .files) covers
        // the file's location, so the authority has to match the app's provider setup.
        FileProvider.getUriForFile(ctx, ctx.packageName + ".files", shareable)
    }
    // TakePicture reports true only when the camera app saved to cameraUri; on cancel nothing is
    // picked and the popup stays open.
    val camera = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        if (ok) { onPick(listOf(cameraUri)); onDismiss() }
    }

    // Photos permission is asked as soon as the popup opens; on grant the
    // recent-photo thumbs load in place.
    val granted = remember {
        // Android 13 (API 33) moved image access to READ_MEDIA_IMAGES, while older releases use
        // READ_EXTERNAL_STORAGE; the same choice is repeated for the request below.
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                ctx,
                if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
                else Manifest.permission.READ_EXTERNAL_STORAGE,
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Each entry pairs an image URI with a thumbnail that may be null; the list stays empty until
    // the permission is granted and loadRecentImages finishes.
    val recent = remember { mutableStateOf<List<Pair<Uri, Bitmap?>>>(emptyList()) }
    val askPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted.value = it }
    // Allows at most 10 items; an empty result means the user backed out, so nothing is picked and
    // the popup stays open.
    val photos = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(10)
    ) { if (it.isNotEmpty()) { onPick(it); onDismiss() } }
    val files = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { if (it.isNotEmpty()) { onPick(it); onDismiss() } }
    // Keyed on the grant flag: a refusal writes false over false, so the key does not change and
    // the request is not repeated while this popup stays composed. A grant flips it to true, which
    // reruns the effect and loads the thumbnails on IO.
    LaunchedEffect(granted.value) {
        if (!granted.value) {
            askPerm.launch(
                if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
                else Manifest.permission.READ_EXTERNAL_STORAGE
            )
        } else {
            recent.value = withContext(Dispatchers.IO) { loadRecentImages(ctx) }
        }
    }
    // focusable lets the popup receive the back key; back or a tap outside calls onDismissRequest,
    // which is onDismiss here.
    Popup(alignment = Alignment.BottomStart, onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true)) {
        Column(
            modifier = Modifier.width(280.dp).padding(8.dp)
                .clip(RoundedCornerShape(14.dp)).background(Color(0xFF2C2C2E)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // HD toggle row.
            Row(
                Modifier.fillMaxWidth().height(46.dp).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    "Chèn hình HD",
                    modifier = Modifier.weight(1f),
                    color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                )
                // checked is hd.value, which attachGat sets at once only without a client. With a
                // client the switch keeps its old position until the host call returns and the
                // stored value is re-read; turning it on while the stored HD stays false leaves it
                // off.
                Switch(
                    checked = hd.value,
                    onCheckedChange = { on ->
                        attachGat(client, scope, ctx, onHdChange, hd, onDocChange, toast, doc, hostCu, newHd = on)
                    },
                )
            }
            Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color.White.copy(alpha = 0.18f)))
            // "Đọc hình tiết kiệm" — hidden when the host CU flag is set.
            if (!hostCu.value) {
                Row(
                    Modifier.fillMaxWidth().height(46.dp).padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        "Đọc hình tiết kiệm",
                        modifier = Modifier.weight(1f),
                        color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    )
                    // Without a client this change has no effect: attachGat handles only newHd
                    // there, so doc.value stays the same and the switch does not move.
                    Switch(
                        checked = doc.value,
                        onCheckedChange = { on ->
                            attachGat(client, scope, ctx, onHdChange, hd, onDocChange, toast, doc, hostCu, newDoc = on)
                        },
                    )
                }
                Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color.White.copy(alpha = 0.18f)))
            }
            // Recent photos, or a hint while the permission is missing.
            Box(
                Modifier.fillMaxWidth().height(96.dp).padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                if (!granted.value) {
                    Text(
                        "Cho AGS xem Ảnh (Cài đặt › AGS › Ảnh) để hiện 3 ảnh gần nhất ở đây.",
                        color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp,
                    )
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A null thumbnail still leaves a tinted 76dp tile that can be tapped; a
                        // tap picks that single URI.
                        recent.value.forEach { (u, thumb) ->
                            Box(
                                Modifier.size(76.dp).clip(RoundedCornerShape(8.dp))
                                    .background(Color.White.copy(alpha = 0.10f))
                                    .clickable { onPick(listOf(u)); onDismiss() },
                                contentAlignment = Alignment.TopStart,
                            ) {
                                thumb?.let {
                                    Image(
                                        bitmap = it.asImageBitmap(),
                                        contentDescription = null,
                                        modifier = Modifier.size(76.dp),
                                        contentScale = ContentScale.Crop,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color.White.copy(alpha = 0.18f)))
            // Source row.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // cameraUri was built when the popup opened, so every camera launch from this
                // opening targets the same URI.
                Src("Camera", Icons.Default.PhotoCamera) { camera.launch(cameraUri) }
                Src("Gallery", Icons.Default.PhotoLibrary) {
                    // The gallery offers videos too, although the recent row shows only what
                    // loadRecentImages returns.
                    photos.launch(PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                }
                Src("File", Icons.Default.Folder) { files.launch(arrayOf("*/*")) }
            }
        }
    }
}

/**
 * Applies a toggle change. Without a client only the HD value is set locally;
 * otherwise the host is updated off the main thread, the stored values are
 * re-read and reported, and any returned message is shown.
 */
private fun attachGat(
    client: HostClient?,
    scope: CoroutineScope,
    ctx: Context,
    onHdChange: (Boolean) -> Unit,
    hd: MutableState<Boolean>,
    onDocChange: (Boolean) -> Unit,
    toast: (String) -> Unit,
    doc: MutableState<Boolean>,
    hostCu: MutableState<Boolean>,
    newHd: Boolean? = null,
    newDoc: Boolean? = null,
) {
    // On the local path newDoc is ignored, so only an HD change reaches AttachPrefs; the return
    // keeps the host branch from running.
    if (client == null) {
        // No client: apply the HD value locally.
        newHd?.let {
            AttachPrefs.setHd(ctx, it)
            hd.value = it
            onHdChange(it)
        }
        return
    }
    scope.launch {
        // The callers here set only one of newHd and newDoc, and both are passed on. The nullable
        // result is shown through toast after the states refresh; null shows nothing.
        val msg = withContext(Dispatchers.IO) { attachMessage(ctx, client, newHd, newDoc) }
        // Re-read the stored values after the update.
        hd.value = AttachPrefs.hd(ctx)
        doc.value = AttachPrefs.readCheap(ctx)
        hostCu.value = AttachFlags.hostCu
        // Both values are reported even when only one switch moved, so callers always receive the
        // two current stored values.
        onHdChange(hd.value)
        onDocChange(doc.value)
        msg?.let(toast)
    }
}

/**
 * As a RowScope extension it can use weight(1f), so the three source tiles split the row equally.
 * The whole column, icon and label, is the tap target, and the title doubles as the icon's content
 * description.
 */
@Composable
private fun RowScope.Src(title: String, icon: ImageVector,
    on: () -> Unit) {
    Column(
        Modifier.weight(1f).clickable(onClick = on),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(10.dp))
            .background(Color.White.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = title, modifier = Modifier.size(22.dp),
                tint = Color.White)
        }
        Text(title, color = Color.White, fontSize = 11.sp, maxLines = 1)
    }
}
