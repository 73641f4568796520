package com.selvalio.ags.ui.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalio.ags.data.ViewerCenter
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private fun formValues(
    text: SnapshotStateMap<String, String>,
    picked: SnapshotStateMap<String, Set<String>>,
    otherText: SnapshotStateMap<String, String>,
    flags: SnapshotStateMap<String, Boolean>,
    fields: List<FormField>,
    heThong: Boolean,
): Map<String, Any> = JsonfLogic.values(fields, text, picked, otherText, flags, heThong)

/** Lưu nháp (debounce). */
private fun saveDraft(
    mockMode: Boolean, scope: CoroutineScope, client: HostClient, path: String, heThong: Boolean,
    fields: List<FormField>, text: SnapshotStateMap<String, String>,
    picked: SnapshotStateMap<String, Set<String>>, otherText: SnapshotStateMap<String, String>,
    flags: SnapshotStateMap<String, Boolean>,
    draftJob: Job?, setDraftJob: (Job?) -> Unit, immediate: Boolean,
) {
    if (!JsonfLogic.shouldSaveDraft(fields.isNotEmpty(), heThong) || mockMode) return
    // Cancels any pending save so only the latest call's draft is written. Repeated calls within
    // 500 ms send one request.
    draftJob?.cancel()
    // The body is built now, before the delay, so it holds the values at call time. Lists become
    // JSONArray so they go out as arrays.
    val body = JSONObject(formValues(text, picked, otherText, flags, fields, heThong)
        .mapValues { (_, v) -> if (v is List<*>) JSONArray(v) else v }).toString()
    val job = scope.launch {
        // Immediate saves skip the 500 ms wait.
        if (!immediate) delay(500)
        withContext(Dispatchers.IO) { client.saveDraft(path, body) }
    }
    setDraftJob(job)
}

/** Đổ giá trị đã lưu vào form. */
private fun fillForm(
    fields: List<FormField>,
    data: Map<String, Any?>,
    text: SnapshotStateMap<String, String>,
    picked: SnapshotStateMap<String, Set<String>>,
    otherText: SnapshotStateMap<String, String>,
    flags: SnapshotStateMap<String, Boolean>,
) {
    for (f in fields) {
        // Absent or null values leave the field's current state untouched.
        val v = data[f.name] ?: continue
        when {
            // Accepts a Boolean or the string "true"; anything else clears the flag.
            f.isFlag -> flags[f.name] = (v as? Boolean) ?: (v.toString() == "true")
            f.isChoice -> {
                val labels = f.options.map { it.label }.toSet()
                val vals = when (v) {
                    is List<*> -> v.map { "$it" }
                    is JSONArray -> (0 until v.length()).map { v.get(it).toString() }
                    is String -> listOf(v)
                    else -> emptyList()
                }
                val keep = HashSet<String>()
                // Empty strings are dropped. A value matching no option label picks "__khac__" and
                // goes to otherText, so with several unmatched values the last one wins.
                for (x in vals) if (x.isNotEmpty()) {
                    if (x in labels) keep.add(x) else { keep.add("__khac__"); otherText[f.name] = x }
                }
                picked[f.name] = keep
            }
            else -> text[f.name] = if (v is String) v else "$v"
        }
    }
}

/** Mặc định của một trường chưa nhập, theo loại. */
private fun putDefault(
    f: FormField,
    picked: SnapshotStateMap<String, Set<String>>,
    text: SnapshotStateMap<String, String>,
) {
    if (f.isChoice) picked[f.name] = JsonfLogic.suggestedPick(f) else text[f.name] = f.suggestText.orEmpty()
}

/** Áp spec nhận được vào form. */
private fun applyPayload(
    json: String, path: String, heThong: Boolean,
    system: MutableState<Boolean>, title: MutableState<String>,
    fields: MutableState<List<FormField>>,
    text: SnapshotStateMap<String, String>,
    picked: SnapshotStateMap<String, Set<String>>, otherText: SnapshotStateMap<String, String>,
    flags: SnapshotStateMap<String, Boolean>,
) {
    val p = JSONObject(json)
    val spec = p.optJSONObject("spec") ?: JSONObject()
    ViewerCenter.clearGone(path)
    // The caller's system mode cannot be switched off by the spec, only switched on.
    system.value = heThong || spec.optBoolean("he_thong", false)
    // Checks for a JSON null so the title stays empty instead of becoming text.
    title.value = if (spec.has("title") && spec.isNull("title").not()) spec.optString("title") else ""
    if (title.value.isNotEmpty()) ViewerCenter.updateTitle("remote:$path", title.value)

    val parsed = JsonfLogic.parseFields(spec)
    fields.value = parsed
    val data = mutableMapOf<String, Any?>()
    // Chế độ hệ thống: không đổ lại giá trị đã lưu của trường "ma".
    for (f in parsed) if (!(system.value && f.name == "ma")) if (f.saved != null) data[f.name] = f.saved
    // JSON nulls are removed so they are not filled in as text.
    data.entries.removeAll { (_, v) -> v == null || v == JSONObject.NULL }
    fillForm(fields.value, data, text, picked, otherText, flags)
}
