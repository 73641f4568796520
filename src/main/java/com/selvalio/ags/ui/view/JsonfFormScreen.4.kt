package com.selvalio.ags.ui.view

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.ViewerCenter
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.net.UIQueueSync
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lưu form: kiểm tra, dựng JSON, ghi trên IO rồi gửi cho agent nếu cần. */
private fun jsonfFormContentSave(
    flags: SnapshotStateMap<String, Boolean>,
    text: SnapshotStateMap<String, String>,
    scope: CoroutineScope,
    system: MutableState<Boolean>,
    haptic: HapticFeedback,
    error: MutableState<String?>,
    picked: SnapshotStateMap<String, Set<String>>,
    otherText: SnapshotStateMap<String, String>,
    fields: MutableState<List<FormField>>,
    busy: MutableState<Boolean>,
    mockMode: Boolean,
    onSendAgent: (String) -> Boolean,
    path: String,
    conv: String?,
    ctx: Context,
    session: AGSSession,
    target: ConvTarget,
    onDone: () -> Unit,
    client: HostClient,
    send: Boolean,
) {
    val effectiveSend = JsonfLogic.effectiveSend(send, system.value)
    JsonfLogic.systemSaveError(system.value, flags, text["ma"].orEmpty())?.let {
        error.value = it
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        return
    }
    val formValues = jsonfFormContentValues(text, picked, otherText, flags, fields, system)
    val visible = JsonfLogic.visibleNames(fields.value, formValues)
    val data = JsonfLogic.dataForSave(fields.value, formValues)
    JsonfLogic.firstMissing(fields.value, data, visible, system.value)?.let {
        error.value = "Chưa trả lời câu bắt buộc: ${JsonfLogic.labelPlain(it.label)}"
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        return
    }
    // Set before the coroutine starts and reset only in its finally block.
    busy.value = true
    error.value = null
    /** Cấu trúc → đúng dạng API (JSON array). */
    val persisted = org.json.JSONObject()
    data.forEach { (k, v) ->
        persisted.put(
            k,
            when (v) {
                // JSONObject.put with a null value removes the key, so NULL is needed to send the
                // field as explicit null.
                null -> org.json.JSONObject.NULL
                is List<*> -> org.json.JSONArray(v)
                else -> v
            },
        )
    }
    // Serialized before launching, so edits made while saving do not change what is sent.
    val dataJson = persisted.toString()
    if (system.value) {
        // Cleared once checks pass, before the save finishes, so it is gone even if the save then
        // fails.
        text.remove("ma")
    }

    /** Chỉ gửi / đóng form sau khi lưu xong. */
    scope.launch {
        try {
            // Mock mode skips the server call but still runs the send and close flow.
            if (!mockMode) {
                withContext(Dispatchers.IO) {
                    client.formSave(path, dataJson)
                }
            }
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            if (effectiveSend) {
                // The form closes only when the agent accepted the text; otherwise it stays open
                // with a message.
                if (onSendAgent(JsonfLogic.sendText(path))) {
                    // Queue close is reported only against a real conversation and server.
                    if (!mockMode && !conv.isNullOrEmpty()) {
                        UIQueueSync.reportClose(ctx, session, target, conv, path)
                    }
                    ViewerCenter.closePath(path)
                    onDone()
                } else {
                    // The save already succeeded here; only the send failed.
                    error.value =
                        "Đã lưu form, nhưng chưa gửi được cho agent: cuộc chat chưa chạy."
                }
            } else if (system.value) {
                /** Save-only tab hệ thống → vẫn đóng. */
                onDone()
                ViewerCenter.closePath(path)
            } else if (mockMode) {
                error.value = "Mock: đã lưu"
            }
        } catch (cancel: CancellationException) {
            // Cancellation must propagate rather than show as a save error, since the catch below
            // takes every Exception.
            throw cancel
        } catch (e: Exception) {
            // System tabs show the raw message without the prefix.
            error.value = if (system.value) e.message else "Không lưu được: ${e.message}"
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        } finally {
            // Runs on success, failure and cancellation, so the form never stays stuck busy.
            busy.value = false
        }
    }
}

private fun areaBottomValue(
    areaBottom: MutableState<Float>,
): Float = areaBottom.value

private fun setAreaBottomValue(
    areaBottom: MutableState<Float>,
    value: Float,
) {
    areaBottom.value = value
}

private fun toggleOption(
    f: FormField,
    picked: SnapshotStateMap<String, Set<String>>,
    haptic: HapticFeedback,
    undo: SnapshotStateMap<String, UndoState>,
    mockMode: Boolean,
    scope: CoroutineScope,
    fields: MutableState<List<FormField>>,
    system: MutableState<Boolean>,
    draftJob: MutableState<Job?>,
    text: SnapshotStateMap<String, String>,
    otherText: SnapshotStateMap<String, String>,
    flags: SnapshotStateMap<String, Boolean>,
    client: HostClient,
    path: String,
    opt: String,
) {
    jsonfFormContentToggle(
        picked, haptic, undo, mockMode, scope, fields, system,
        draftJob, text, otherText, flags, client, path, f, opt,
    )
}

private fun touchField(
    f: FormField,
    undo: SnapshotStateMap<String, UndoState>,
) {
    jsonfFormContentTouched(undo, f)
}

/** Khôi phục giá trị trước lần xoá gần nhất rồi lưu nháp. */
private fun undoField(
    undo: SnapshotStateMap<String, UndoState>,
    f: FormField,
    text: SnapshotStateMap<String, String>,
    picked: SnapshotStateMap<String, Set<String>>,
    otherText: SnapshotStateMap<String, String>,
    mockMode: Boolean,
    scope: CoroutineScope,
    fields: MutableState<List<FormField>>,
    system: MutableState<Boolean>,
    draftJob: MutableState<Job?>,
    flags: SnapshotStateMap<String, Boolean>,
    client: HostClient,
    path: String,
) {
    val u = undo[f.name] ?: return
    val oldText = u.text
    // A null in the undo entry means the field was empty, so the key is removed rather than set.
    if (oldText != null) text[f.name] = oldText else text.remove(f.name)
    val oldPicked = u.picked
    if (oldPicked != null) picked[f.name] = oldPicked else picked.remove(f.name)
    val oldOther = u.other
    if (oldOther != null) otherText[f.name] = oldOther else otherText.remove(f.name)
    // Undo is single-step; the entry is used up.
    undo.remove(f.name)
    jsonfFormContentSaveDraft(
        mockMode, scope, fields, system, draftJob, text,
        picked, otherText, flags, client, path, true,
    )
}

private fun onTextChanged(
    isOther: Boolean,
    otherText: SnapshotStateMap<String, String>,
    name: String,
    text: SnapshotStateMap<String, String>,
    undo: SnapshotStateMap<String, UndoState>,
    mockMode: Boolean,
    scope: CoroutineScope,
    fields: MutableState<List<FormField>>,
    system: MutableState<Boolean>,
    draftJob: MutableState<Job?>,
    picked: SnapshotStateMap<String, Set<String>>,
    flags: SnapshotStateMap<String, Boolean>,
    client: HostClient,
    path: String,
    v: String,
) {
    (if (isOther) otherText else text)[name] = v
    // Typing drops the undo entry, so undo only restores right after a clear.
    undo.remove(name)
    jsonfFormContentSaveDraft(
        mockMode, scope, fields, system, draftJob, text,
        picked, otherText, flags, client, path, false,
    )
}

/** Lưu nháp ngay lúc rời màn. */
internal fun saveDraftOnLeave(
    job: kotlinx.coroutines.Job?,
    fields: List<FormField>,
    system: Boolean,
    mock: Boolean,
    client: com.selvalio.ags.net.HostClient,
    path: String,
    valuesSnapshot: () -> Map<String, Any?>,
) {
    // Mock mode and cases rejected by shouldSaveDraft never write a draft.
    if (!JsonfLogic.shouldSaveDraft(fields.isNotEmpty(), system) || mock) return
    job?.cancel() // bỏ lần lưu nháp đang chờ, dữ liệu sắp lưu đè lên rồi
    val advanced = valuesSnapshot()
    val dataJson = org.json.JSONObject(advanced.mapValues { (_, v) ->
        if (v is List<*>) org.json.JSONArray(v) else v
    }).toString()
    // A bare thread is not tied to the screen's scope, so the draft save still runs after leaving;
    // any failure is dropped.
    Thread { runCatching { client.formDraftSave(path, dataJson) } }.start()
}
