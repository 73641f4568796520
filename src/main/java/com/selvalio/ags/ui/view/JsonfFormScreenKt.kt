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

// Merges the server draft (or a debug seed in mock mode) onto the saved answers, fills the form,
// then auto-fills eligible fields and saves the draft if any were filled.
private suspend fun loadDraftAndAutofill(
    mockMode: Boolean, path: String, ctx: Context,
    undo: SnapshotStateMap<String, UndoState>, fields: MutableState<List<FormField>>, system: MutableState<Boolean>,
    client: HostClient, flags: SnapshotStateMap<String, Boolean>, other: SnapshotStateMap<String, String>,
    picked: SnapshotStateMap<String, Set<String>>, text: SnapshotStateMap<String, String>,
    scope: CoroutineScope, draftJob: MutableState<Job?>
) {
    val data = LinkedHashMap<String, Any?>()
    for (f in fields.value) {
        // Parses as (system mode and field "ma") or no saved value, so fields without a saved
        // value are skipped in every mode.
        if (system.value && f.name == "ma" || f.saved == null) continue
        data[f.name] = f.saved
    }
    if (!system.value && !mockMode) {
        val draft = withContext(Dispatchers.IO) {
            // Any fetch or parse failure yields a null draft, and the merge below still runs with
            // it.
            runCatching { JSONObject(client.formDraft(path)).optJSONObject("data") }.getOrNull()
        }
        JsonfLogic.mergeDraftOnto(data, draft)
        Log.i("AGSDRAFT", "merge path=$path keys=${data.keys.joinToString()} draft=${draft?.keys()?.asSequence()?.joinToString()}")
    } else if (!system.value && mockMode && BuildConfig.DEBUG && findActivity(ctx)?.intent?.getBooleanExtra("ags.debug.seedFormDraft", false) == true) {
        val seed = JSONObject("""{"ten":"Nháp ĐÃ ĐỔI (draft merge)","mau":"Đỏ","ngon":["Go","Swift"]}""")
        JsonfLogic.mergeDraftOnto(data, seed)
        Log.i("AGSDRAFT", "mock merge ten=${data["ten"]} mau=${data["mau"]} ngon=${data["ngon"]}")
    }
    // The form is filled from the merged data first, so auto-filled values are written over it.
    fill(flags, other, picked, text, fields, data)
    val filled = fields.value.filter { JsonfLogic.autoFills(it, data[it.name], system.value) }
    // Each auto-filled field gets an empty undo entry before its value is written into picked and
    // text.
    filled.forEach { undo[it.name] = UndoState("", emptySet(), null); put(picked, text, it) }
    if (filled.isNotEmpty()) saveDraft(mockMode, scope, fields, system, draftJob, text, picked, other, flags, client, path, true)
}

private fun touched(undo: SnapshotStateMap<String, UndoState>, f: FormField) {
    // Any user edit drops the field's undo entry.
    undo.remove(f.name)
}

private fun toggle(picked: SnapshotStateMap<String, Set<String>>, haptic: HapticFeedback, undo: SnapshotStateMap<String, UndoState>, mockMode: Boolean, scope: CoroutineScope, fields: MutableState<List<FormField>>, system: MutableState<Boolean>, draftJob: MutableState<Job?>, text: SnapshotStateMap<String, String>, other: SnapshotStateMap<String, String>, flags: SnapshotStateMap<String, Boolean>, client: HostClient, path: String, f: FormField, opt: String) {
    touched(undo, f); val cur = (picked[f.name] ?: emptySet()).toMutableSet(); val on = cur.contains(opt)
    // In single-choice mode, tapping the already selected option clears the selection instead of
    // keeping it.
    if (f.multi) if (on) cur.remove(opt) else cur.add(opt)
    else cur.apply { clear(); if (!on) add(opt) }
    picked[f.name] = cur; haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); saveDraft(mockMode, scope, fields, system, draftJob, text, picked, other, flags, client, path, true)
}
