/*
 * Loads a form's saved answers and server draft into shared state maps keyed by field name,
 * toggles option picks, and draws media fields. loadDraftAndAutofill builds one answer map from
 * the fields' saved values and the draft. It hands that map to fillForm, auto-fills eligible
 * fields with undo records, then saves the draft. toggle first calls touched to drop a field's
 * undo record, then updates the picked set and saves the draft at once. MediaCard shows HTML
 * according to FormHtmlPolicy, or loads an image, video or audio file, with a retry counter that
 * restarts the load.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.json.JSONObject
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.theme.AgsColors

// Merges the server draft (or a debug seed in mock mode) onto the saved answers, fills the form,
// then auto-fills eligible fields and saves the draft if any were filled.
internal suspend fun loadDraftAndAutofill(
    mockMode: Boolean, path: String, ctx: Context,
    undo: SnapshotStateMap<String, UndoState>, fields: MutableState<List<FormField>>, system: MutableState<Boolean>,
    client: HostClient, flags: SnapshotStateMap<String, Boolean>, other: SnapshotStateMap<String, String>,
    picked: SnapshotStateMap<String, Set<String>>, text: SnapshotStateMap<String, String>,
    scope: CoroutineScope, draftJob: MutableState<Job?>
) {
    // LinkedHashMap keeps the answers in field order, so the later merge and the log line list
    // keys in form order.
    val data = LinkedHashMap<String, Any?>()
    for (f in fields.value) {
        // Reads as (system && name == "ma") || saved == null: in system mode the "ma" field is
        // always left out, and any field with no saved value is skipped in every mode.
        if (system.value && f.name == "ma" || f.saved == null) continue
        data[f.name] = f.saved
    }
    var draftFailed = false
    // The server draft is fetched only outside system and mock mode; the blocking call runs on the
    // IO dispatcher.
    if (!system.value && !mockMode) {
        val fetched = withContext(Dispatchers.IO) {
            // runCatching turns both a network error and unparsable JSON into a failure, while a
            // response without a "data" object gives a null draft rather than a failure.
            runCatching { JSONObject(client.formDraft(path)).optJSONObject("data") }
        }
        // A failed fetch sets this flag, which blocks the automatic save at the end.
        draftFailed = fetched.isFailure
        val draft = fetched.getOrNull()
        JsonfLogic.mergeDraftOnto(data, draft)
        Log.i("AGSDRAFT", "merge path=$path keys=${data.keys.joinToString()} draft=${draft?.keys()?.asSequence()?.joinToString()}")
    } else if (!system.value && mockMode && BuildConfig.DEBUG && ctx.findActivity()?.intent?.getBooleanExtra("ags.debug.seedFormDraft", false) == true) {
        val seed = JSONObject("""{"ten":"Nháp ĐÃ ĐỔI (draft merge)","mau":"Đỏ","ngon":["Go","Swift"]}""")
        JsonfLogic.mergeDraftOnto(data, seed)
        Log.i("AGSDRAFT", "mock merge ten=${data["ten"]} mau=${data["mau"]} ngon=${data["ngon"]}")
    }
    // The UI maps are filled from the merged answers before auto-fill runs, so autoFills sees the
    // merged value of each field.
    fillForm(fields.value, data, text, picked, other, flags)
    val filled = fields.value.filter { JsonfLogic.autoFills(it, data[it.name], system.value) }
    // Each auto-filled field gets an UndoState of empty text, empty selection and null before
    // putDefault writes its default into picked or text.
    filled.forEach { undo[it.name] = UndoState("", emptySet(), null); putDefault(it, picked, text) }
    // Saving runs only when at least one field was auto-filled and the draft fetch didn't fail;
    // the DraftSaver is built here and invoked with true.
    if (filled.isNotEmpty() && !draftFailed) DraftSaver(mockMode, scope, fields, system, draftJob, text, picked, other, flags, client, path)(true)
}

/**
 * Removing the entry means an undo record left by auto-fill no longer applies once the field has
 * been touched.
 */
internal fun touched(undo: SnapshotStateMap<String, UndoState>, f: FormField) {
    undo.remove(f.name)
}

internal fun toggle(picked: SnapshotStateMap<String, Set<String>>, haptic: HapticFeedback, undo: SnapshotStateMap<String, UndoState>, mockMode: Boolean, scope: CoroutineScope, fields: MutableState<List<FormField>>, system: MutableState<Boolean>, draftJob: MutableState<Job?>, text: SnapshotStateMap<String, String>, other: SnapshotStateMap<String, String>, flags: SnapshotStateMap<String, Boolean>, client: HostClient, path: String, f: FormField, opt: String) {
    // The current set is copied, so a new set is stored in picked rather than the old one being
    // changed in place.
    touched(undo, f); val cur = (picked[f.name] ?: emptySet()).toMutableSet(); val on = cur.contains(opt)
    // Multi-select flips one option, e.g. {A} toggling B gives {A, B}. Single-select clears first,
    // so {A} toggling A gives {} and toggling B gives {B}.
    if (f.multi) if (on) cur.remove(opt) else cur.add(opt)
    else cur.apply { clear(); if (!on) add(opt) }
    // Every toggle gives haptic feedback and saves the draft straight away with true.
    picked[f.name] = cur; haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); DraftSaver(mockMode, scope, fields, system, draftJob, text, picked, other, flags, client, path)(true)
}

// Draws a form field's media: HTML content, or an image, video or audio block with its label and caption.
@Composable
internal fun MediaCard(f: FormField, session: AGSSession, target: ConvTarget, formPath: String, webIndex: Int = 0) {
    val ctx = LocalContext.current
    if (f.type == "html") {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (f.label.isNotEmpty()) Text(JsonfLogic.annotateLabel(f.label), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // The mode depends on the raw HTML, its text form and webIndex. Hidden draws nothing
            // beneath the label.
            when (FormHtmlPolicy.mode(f.rawHtml, f.htmlText, webIndex)) {
                // own isolated WebView
                FormHtmlPolicy.Mode.Web -> FormHtmlIsolatedWeb(f.rawHtml)
                FormHtmlPolicy.Mode.Text -> Text(f.htmlText, color = Color.White, fontSize = 16.sp)
                FormHtmlPolicy.Mode.Hidden -> {}
            }
        }
        // HTML fields return here and so never reach the media lookup below.
        return
    }
    val src = f.src ?: ""
    // A null spec from mediaSource leads to the warning text at the end, not to a load.
    val spec = mediaSource(src, formPath, f.name)
    // Each tap on retry increments this counter; the image loader receives it and the media loader
    // is keyed on it, so a new attempt starts.
    val retry = remember { mutableStateOf(0) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (f.label.isNotEmpty()) Text(JsonfLogic.annotateLabel(f.label), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        val kind = f.kind ?: ""
        // Any kind other than image, video or audio, including a missing kind, shows the same
        // warning as a missing source.
        if (spec != null && kind in listOf("image", "video", "audio")) {
            if (kind == "image") {
                // formImage yields a bitmap and a failure flag: a bitmap is drawn, a failure shows
                // retry, and neither shows a spinner.
                val (bmp, failed) = formImage(spec, session, target, retry.value).value
                // The image is fitted to full width and capped at 480dp of height.
                if (bmp != null) Image(bitmap = bmp, contentDescription = null, modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp), contentScale = ContentScale.Fit)
                else if (failed) Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("⚠ Không tải được media", fontSize = 13.sp, color = AgsColors.orange)
                    Text("Thử lại", modifier = Modifier.clickable { retry.value++ }, color = AgsColors.blue, fontSize = 13.sp)
                }
                else Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Sec, strokeWidth = 2.dp)
                }
            } else {
                // The file starts as null, so null without a failure means "still loading" and
                // shows the spinner. Keying on spec and retry.value restarts the fetch whenever
                // either changes.
                val mediaFailed = remember(spec, retry.value) { mutableStateOf(false) }
                val file by produceState<java.io.File?>(null, spec, retry.value) {
                    // fetchMedia returning null is the only thing that sets the failure flag.
                    value = fetchMedia(ctx, session, target, spec)
                    if (value == null) mediaFailed.value = true
                }
                // A loaded file goes to MediaPlayerView, which is told whether the kind is video.
                file.let { fl ->
                    if (fl == null && mediaFailed.value) Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text("⚠ Không tải được media", fontSize = 13.sp, color = AgsColors.orange)
                        Text("Thử lại", modifier = Modifier.clickable { retry.value++ }, color = AgsColors.blue, fontSize = 13.sp)
                    }
                    else if (fl == null) {
                        Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Sec, strokeWidth = 2.dp)
                        }
                    } else MediaPlayerView(fl, kind == "video")
                }
            }
        } else Text("⚠ Không tải được media", fontSize = 13.sp, color = AgsColors.orange)
        (f.caption)?.let { if (it.isNotEmpty()) Text(it, color = Sec, fontSize = 13.sp) }
    }
}

/**
 * Secondary color used for captions and loading spinners.
 */
private val Sec = Color(0xFF8E8E93)

// Helpers that read and write the gallery's fullscreen and video-file state, plus a generic
// rethrow helper.

private fun galleryFull(full: androidx.compose.runtime.MutableState<Boolean>): Boolean = full.value

/**
 * run makes the setter return Unit after writing the flag.
 */
private fun setGalleryFull(full: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) = run { full.value = v }

private fun galleryVideoFile(videoFile: androidx.compose.runtime.State<java.io.File?>): java.io.File? = videoFile.value

private inline fun <reified T : Throwable> Throwable.rethrow(): Nothing = throw this
