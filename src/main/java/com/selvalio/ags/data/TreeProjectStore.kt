package com.selvalio.ags.data

import android.content.Context
import android.content.SharedPreferences
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Cloud mode of the tree store: mirrors the folder/project layout on the
 *  AGS server's `api/app/project-tree` endpoint, scoped to the host's device.
 *  Owns the local cache (instant tree on cold start) and the debounced save
 *  loop with conflict retry (409 = the tree was changed elsewhere → rebase
 *  pending ops onto the server version and retry). */
class TreeProjectStore(
    context: Context,
    val target: ConvTarget,
    private val session: AGSSession,
    private val onTreeChanged: () -> Unit = {},
) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("ags.treeProject", Context.MODE_PRIVATE)
    // Main.immediate keeps the tree, ops and flags on the main dispatcher; network calls switch to
    // IO.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _tree = MutableStateFlow(TPTree())
    val tree: StateFlow<TPTree> = _tree.asStateFlow()

    /** Add-on enabled on that host's config (fetched from api/plugins). */
    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /** This machine belongs to a DIFFERENT AGS account — viewing is allowed,
     *  but editing is forbidden. */
    private val _readOnly = MutableStateFlow(false)
    val readOnly: StateFlow<Boolean> = _readOnly.asStateFlow()

    /** Short user-visible status line (sync errors / read-only notice). */
    private val _note = MutableStateFlow<String?>(null)
    val note: StateFlow<String?> = _note.asStateFlow()

    private var deviceId = ""
    private var webId = "anon"   // the host's account id; part of the cache key
    private var version = 0
    private val ops = ArrayList<TPOp>()

    /** Debug seed: a local-only instance without a real session / network.
     *  Makes NO cloud and NO local-cache writes (everything stays in memory),
     *  so it can never touch real data. */
    private var debugLocalOnly = false
    fun seedDebug(initialTree: TPTree, readOnly: Boolean = false, note: String? = null) {
        debugLocalOnly = true
        deviceId = "debug-" + TreeProjectStore.safeDevice(target.machineKey)
        webId = "debug"
        _enabled.value = true
        _readOnly.value = readOnly
        _note.value = note
            ?: if (readOnly) "Máy này thuộc tài khoản khác — chỉ xem" else null
        _tree.value = TP.sanitize(initialTree)
        onTreeChanged()
    }

    private val cacheKey get() = "agsTreeCache:$webId:$deviceId"
    private var saveJob: Job? = null
    @Volatile private var saving = false
    private var resave = false

    /** Probe the add-on + the host's identity/device, then load the tree
     *  (instant cache first, then cloud). Cheap for non-AGS machines: one
     *  failed plugins call and we stop. */
    suspend fun prepare() {
        if (!detectAddon()) { _enabled.value = false; return }
        val host = hostJson("api/status")?.optJSONObject("user")
        // A JSON null id becomes "", which maps to "anon" and never makes the machine read-only.
        val hostUserId = host?.opt("id")?.let { if (it == JSONObject.NULL) "" else "$it" } ?: ""
        webId = hostUserId.ifEmpty { "anon" }
        val myUserId = session.user.value?.id ?: ""
        // Read-only only when the host reports an id and it differs from the signed-in user.
        _readOnly.value = hostUserId.isNotEmpty() && hostUserId != myUserId
        if (_readOnly.value) _note.value = "Máy này thuộc tài khoản khác — chỉ xem"
        val dev = hostJson("api/device")
        deviceId = safeDevice(dev?.optString("device_id", "") ?: "")
        // A device id that is empty after filtering disables the store, since it keys both the
        // cache and the cloud tree.
        if (deviceId.isEmpty()) { _enabled.value = false; return }
        _enabled.value = true
        // Cache first for an instant tree; a found cloud tree then overwrites it. webId and
        // deviceId must be set before this, as they form cacheKey.
        loadCache()
        loadCloud()
    }

    private suspend fun detectAddon(): Boolean {
        val j = hostJson("api/plugins") ?: return false
        val arr = j.optJSONArray("plugins") ?: return false
        for (i in 0 until arr.length()) {
            val p = arr.optJSONObject(i) ?: continue
            // A plugin entry without "enabled" counts as enabled.
            if (p.optString("id") == "tree-project" && p.optBoolean("enabled", true)) return true
        }
        return false
    }

    private suspend fun hostJson(path: String): JSONObject? = withContext(Dispatchers.IO) {
        runCatching { JSONObject(HostClient(appContext, session, target).rawGet(path)) }.getOrNull()
    }

    private fun saveCache() {
        if (debugLocalOnly) return
        if (deviceId.isEmpty()) return
        prefs.edit().putString(cacheKey, JSONObject()
            .put("tree", TP.encode(_tree.value))
            .put("version", version)
            .toString()).apply()
    }

    private fun loadCache() {
        val raw = prefs.getString(cacheKey, null) ?: return
        val j = runCatching { JSONObject(raw) }.getOrNull() ?: return
        _tree.value = TP.sanitizeJson(j.optJSONObject("tree"))
        version = j.optInt("version", 0)
        onTreeChanged()
    }

    private suspend fun cloudRequest(method: String, body: JSONObject? = null): Pair<Int, JSONObject?>? =
        withContext(Dispatchers.IO) {
            runCatching {
                val base = AGSAuthConfig.endpoint(appContext, "api/app/project-tree")
                val url = if (method == "GET")
                    (base.toHttpUrlOrNull()?.newBuilder()?.addQueryParameter("device_id", deviceId)?.build()?.toString()
                        ?: base) else base
                val req = session.http.authorizedBuilder(url).let {
                    if (method == "GET") it.get()
                    else it.method(method, (body?.toString() ?: "{}")
                        .toRequestBody("application/json; charset=utf-8".toMediaType()))
                        .header("Content-Type", "application/json")
                }.build()
                // Any thrown error makes the whole call null, treated as "not synced"; an
                // unparsable body yields a null JSON with the real code.
                session.http.client.newCall(req).execute().use { r ->
                    val b = r.body?.string() ?: ""
                    r.code to runCatching { JSONObject(b) }.getOrNull()
                }
            }.getOrNull()
        }

    suspend fun loadCloud() {
        if (debugLocalOnly) return
        val (code, j) = cloudRequest("GET") ?: return
        // Failure or ok=false leaves the cached tree untouched.
        if (code != 200 || j?.optBoolean("ok") != true) return
        if (j.optBoolean("found")) {
            _tree.value = TP.sanitizeJson(j.optJSONObject("tree"))
            version = j.optInt("version", 0)
            saveCache()
            onTreeChanged()
        } else if (_tree.value.nodes.isNotEmpty()) {
            scheduleSave() // first sync from this device
        }
    }

    private fun scheduleSave() {
        if (_readOnly.value || !_enabled.value || debugLocalOnly) return
        // A PUT in flight is left to finish; the save is scheduled again once it completes.
        if (saving) { resave = true; return }
        saveJob?.cancel()
        // Each edit cancels the pending job, so edits less than DEBOUNCE_MS apart produce a single
        // PUT.
        saveJob = scope.launch { delay(DEBOUNCE_MS); flush(0) }
    }

    private suspend fun flush(retry: Int) {
        if (saving || _readOnly.value || debugLocalOnly) return
        saving = true
        try {
            // Counted before the PUT suspends. Ops appended meanwhile sit after this index, so
            // only the first sentOps entries are dropped on success.
            val sentOps = ops.size
            val res = cloudRequest("PUT", JSONObject()
                .put("device_id", deviceId)
                .put("tree", TP.encode(_tree.value))
                .put("base_version", version))
            if (res == null) { _note.value = "Chưa đồng bộ cloud"; return }
            val (code, j) = res
            when {
                code == 200 && j?.optBoolean("ok") == true -> {
                    version = j.optInt("version", version)
                    // Drop the ops we've sent; later ops (made while this PUT
                    // was in flight) stay queued for the next save.
                    repeat(minOf(sentOps, ops.size)) { ops.removeAt(0) }
                    // Keeps the read-only notice; any other note is cleared by a successful save.
                    _note.value = if (_readOnly.value) _note.value else null
                    saveCache()
                }
                // A 409 without a parseable body falls through to the generic sync error.
                code == 409 && j != null -> {
                    if (retry < MAX_RETRY) {
                        // Conflict: adopt the server's tree, replay this
                        // client's pending ops on top, cache it, and retry.
                        val serverTree = TP.sanitizeJson(j.optJSONObject("tree"))
                        _tree.value = TP.applyOps(serverTree, ops)
                        // Defaults to 0 when the conflict reply lacks a version, unlike the
                        // success path, which keeps the current version.
                        version = j.optInt("version", 0)
                        saveCache()
                        onTreeChanged()
                        // Cleared before recursing because flush returns at once while saving is
                        // true. Up to MAX_RETRY + 1 PUTs run in one chain, and the finally block
                        // clears the flag again.
                        saving = false
                        flush(retry + 1)
                        return
                    } else { _note.value = "Cây bị đổi ở nơi khác — thử lại sau" }
                }
                else -> _note.value = "Chưa đồng bộ cloud"
            }
        } finally {
            saving = false
            if (resave) { resave = false; scheduleSave() }
        }
    }

    /** Local optimistic apply + record its op + schedule the debounced PUT. */
    fun apply(newTree: TPTree, key: String) {
        // drop and step rely on this check; attachProject also checks earlier to return false.
        if (_readOnly.value) return
        _tree.value = newTree
        // The tree is still saved when no op can be derived; that edit just isn't replayed after a
        // conflict.
        TP.opFromTree(newTree, key)?.let { ops.add(it) }
        saveCache()
        onTreeChanged()
        scheduleSave()
    }

    /** Move a node into a folder and/or before a sibling. Returns whether
     *  the tree accepted the move. */
    fun drop(key: String, into: String?, before: String?): Boolean {
        val (next, ok) = TP.reparent(_tree.value, key, into, before)
        if (ok) apply(next, key)
        return ok
    }

    /** Attach a project under a parent; returns whether the tree changed. */
    fun attachProject(id: Int, parent: Int): Boolean {
        if (_readOnly.value) return false
        val (next, ok) = TP.attachProject(_tree.value, id, parent)
        if (ok) apply(next, "p:$id")
        return ok
    }

    /** Move a node one slot up/down among its siblings. True when moved. */
    fun step(key: String, dir: TP.Dir): Boolean {
        val (next, ok) = TP.step(_tree.value, key, dir)
        if (ok) apply(next, key)
        return ok
    }

    /** Reconcile the local tree with fresh host data. No-op unless enabled. */
    fun mergeHost(projects: List<AGSProject>, convs: List<TP.HostConv>?) {
        if (!_enabled.value) return
        // Host-merge changes are not recorded in ops, so a later 409 rebase starts from the server
        // tree and does not replay them.
        val (merged, changed) = TP.mergeHost(_tree.value, projects.map { it.id }, convs)
        if (!changed) return
        _tree.value = merged
        saveCache()
        onTreeChanged()
        scheduleSave()
    }

    companion object {
        const val DEBOUNCE_MS = 600L
        const val MAX_RETRY = 3

        /** Keeps ASCII letters, digits and ._- only, capped at 128 chars. */
        fun safeDevice(s: String): String =
            s.filter {
                it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' ||
                    it == '.' || it == '_' || it == '-'
            }.take(128)
    }
}
