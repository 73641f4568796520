package com.selvalio.ags.net

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.max

/** Giữ tình trạng cập nhật của các conv (theo cacheKey): tin cập nhật,
 * lượt cập nhật AGS đang chạy và trạng thái cài module. */
object HostUpdateCenter {
    /** Tin cập nhật từ lần đọc gần nhất, theo cacheKey. */
    val infos = mutableStateMapOf<String, HostUpdateLogic.Info>()

    /** Lượt cập nhật AGS đang chạy, theo cacheKey. */
    val runs = mutableStateMapOf<String, SelfUpdateRun>()

    /** Trạng thái cài module, theo cacheKey. */
    val moduleStates = mutableStateMapOf<String, ModuleState>()

    fun info(t: ConvTarget): HostUpdateLogic.Info? = infos[t.cacheKey]

    /** Máy để cấu hình tự cập nhật: phiên + máy + tin cập nhật của nó. */
    data class MayCauHinh(val session: AGSSession, val target: ConvTarget, val info: HostUpdateLogic.Info)

    /** Máy đang theo dõi có tin cập nhật (ưu tiên theo khoá, máy có tin trước); không theo dõi máy nào thì máy
     *  có tin đọc gần nhất ([docCuoi]); chưa có → null. */
    fun mayCauHinh(): MayCauHinh? {
        val k = DaiCapNhatThuan.chonMay(watched.keys.map { it to (infos[it] != null) })
        val (session, t) = k?.let { watched[it] }?.let { it.second to it.third } ?: docCuoi ?: return null
        return MayCauHinh(session, t, infos[t.cacheKey] ?: return null)
    }

    /** Phiên + máy của lần [refresh] đọc được tin gần nhất. */
    private var docCuoi by mutableStateOf<Pair<AGSSession, ConvTarget>?>(null)

    // region Ở lại để xem — đo mỗi 60s khi conv đang mở

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Tập conv đang được theo dõi. Một vòng hẹn duy nhất coi cả tập này. */
    private val watched = mutableMapOf<String, Triple<Context, AGSSession, ConvTarget>>()
    private var loop: Job? = null

    /** Bà con mở conv → đo liền, rồi cứ 60s đo lại. */
    fun watch(ctx: Context, session: AGSSession, t: ConvTarget) {
        val k = t.cacheKey
        if (watched[k] == null) {
            // Only the first context and session given for a key are kept. Watching the same key
            // again changes neither and does not refresh.
            watched[k] = Triple(ctx.applicationContext, session, t)
            scope.launch { refresh(ctx.applicationContext, session, t) }
        }
        // This also restarts a loop that has ended on its own, because isActive is false then, not
        // just when loop is null.
        if (loop?.isActive != true) {
            loop = scope.launch {
                while (isActive && watched.isNotEmpty()) {
                    delay(60_000)
                    // This takes a snapshot first, because unwatch can change the map while a
                    // refresh is suspended. Refreshes run one after another, not in parallel.
                    watched.values.toList().forEach { (c, s, x) -> refresh(c, s, x) }
                }
            }
        }
    }

    /** Bà con đóng conv → ngừng đo con đó (hết conv thì tắt vòng hẹn). */
    fun unwatch(t: ConvTarget) {
        watched.remove(t.cacheKey)
        if (watched.isEmpty()) { loop?.cancel(); loop = null }
    }

    fun isWatching(t: ConvTarget): Boolean = watched.containsKey(t.cacheKey)

    /** Các máy đang được theo dõi (conv đang mở). */
    fun dangXem(): List<ConvTarget> = watched.values.map { it.third }

    /** Xoá hết tin/trạng thái lần trước và ngừng đo. */
    fun clearAll() {
        // runs and peeked are left untouched, so an update in progress keeps its entry.
        watched.clear()
        loop?.cancel(); loop = null
        infos.clear()
        moduleStates.clear()
    }

    // endregion

    /** Đọc lại tin cập nhật, nhưng không quá một lần mỗi 60s cho mỗi conv. */
    fun peek(ctx: Context, session: AGSSession, t: ConvTarget) {
        val now = System.currentTimeMillis()
        val k = t.cacheKey
        // A key with no entry counts as time 0, so the first peek always refreshes. The time is
        // stored before the request, so a failed refresh still blocks peeks for 60 s.
        if (now - (peeked[k] ?: 0L) < 60_000) return
        peeked[k] = now
        scope.launch { refresh(ctx.applicationContext, session, t) }
    }

    /** Giờ [peek] hỏi lần cuối, theo cacheKey. */
    private val peeked = mutableMapOf<String, Long>()

    /** Hỏi `/api/updates` một lần, ghi vào [infos] nếu tin đã đổi. */
    suspend fun refresh(ctx: Context, session: AGSSession, t: ConvTarget) {
        val raw = withContext(Dispatchers.IO) {
            runCatching { HostClient(ctx, session, t).rawGet("api/updates") }.getOrNull()
        } ?: return
        val parsed = HostUpdateLogic.parseInfo(raw) ?: return
        docCuoi = session to t
        // Info is written only when it is not equal to the old one, so readers of this state are
        // not notified for unchanged info.
        if (infos[t.cacheKey] != parsed) infos[t.cacheKey] = parsed
    }

    /** Bỏ lượt cập nhật đang giữ trong [runs]. */
    fun endUpdate(t: ConvTarget) {
        runs.remove(t.cacheKey)
    }

    /** Xoá trạng thái cài module của conv. */
    fun dismissModuleState(t: ConvTarget) {
        moduleStates.remove(t.cacheKey)
    }

    /** Ghi lượt vào [runs] rồi chạy cập nhật AGS. [attach] = không gọi
     * cập nhật mới, chỉ theo dõi lượt đang chạy. */
    fun beginUpdate(ctx: Context, session: AGSSession, t: ConvTarget, attach: Boolean = false) {
        val k = t.cacheKey
        if (runs[k] != null) return
        val run = SelfUpdateRun()
        runs[k] = run
        scope.launch {
            withContext(Dispatchers.IO) { start(ctx.applicationContext, session, t, run, attach) }
            // An entry is dropped only when the run finished. A run that ended with errorText
            // stays in runs, so its error remains visible until endUpdate.
            if (run.finished) { runs.remove(k); refresh(ctx.applicationContext, session, t) }
        }
    }

    /** Gọi cập nhật (trừ khi [attach]) rồi đọc trạng thái mỗi 0,5s tới khi
     * xong, lỗi hoặc đứng yên quá 3 phút. */
    private suspend fun start(
        ctx: Context, session: AGSSession, t: ConvTarget,
        run: SelfUpdateRun, attach: Boolean = false,
    ) {
        val c = HostClient(ctx, session, t)
        run.phase = "Đang chuẩn bị…"
        if (!attach) {
            val kickResp = runCatching {
                c.rawPostSlow("api/self-update", """{"manual":true}""", readTimeoutSec = 60)
            }.getOrNull() ?: run { run.errorText = "Không gọi được máy để cập nhật."; return }
            // A reply that is not valid JSON is not taken as up to date. In that case the code
            // goes on to poll the status.
            val kick = runCatching { JSONObject(kickResp) }.getOrNull()
            if (kick?.optBoolean("uptodate") == true) {
                run.phase = kick.optString("message").ifEmpty { "Đang ở bản mới nhất." }
                run.finished = true
                return
            }
        }
        var lastAdv = System.currentTimeMillis()
        var lastKey = ""
        var downSince = 0L
        delay(500)
        while (true) {
            val st = runCatching { JSONObject(c.rawGet("api/self-update/status")) }.getOrNull()
            if (st == null) {
                // Không đọc được trạng thái: coi như máy đang khởi động lại;
                // mất kết nối quá 2 phút thì coi là xong.
                if (downSince == 0L) downSince = System.currentTimeMillis()
                run.phase = "Đang khởi động lại…"
                run.overall = max(run.overall, 0.95)
                // Losing contact for more than 120 s is counted as a successful finish, not an
                // error. Any successful read resets downSince.
                if (System.currentTimeMillis() - downSince > 120_000) { run.finished = true; return }
            } else {
                downSince = 0L
                val err = st.optString("error")
                // For a JSON null, optString gives the text "null", so isNull is checked as well.
                // Otherwise a null error field would be reported as an error.
                if (err.isNotEmpty() && !st.isNull("error")) { run.errorText = err; return }
                val phase = st.optString("phase")
                run.phase = HostUpdateLogic.label(phase)
                val done = st.optDouble("done", 0.0)
                val total = st.optDouble("total", 0.0)
                // max keeps the progress bar from moving backwards. A fraction is passed only
                // while downloading with a positive total.
                run.overall = max(run.overall, HostUpdateLogic.overall(
                    phase, if (phase == "downloading" && total > 0) done / total else null))
                // Tiến độ thật mới gia hạn được thời hạn; đứng yên lâu là kẹt - dừng.
                val key = "$phase-${done.toInt()}"
                if (key != lastKey) { lastKey = key; lastAdv = System.currentTimeMillis() }
                if (phase == "done") { run.overall = 1.0; run.finished = true; return }
                if (System.currentTimeMillis() - lastAdv > 180_000) {
                    run.errorText = "Không có tiến triển trong 3 phút — dừng lại."; return
                }
            }
            delay(500)
        }
    }

    /** Màn loading tự chạy, không gọi cập nhật thật. */
    fun fakeUpdate(t: ConvTarget) {
        val k = t.cacheKey
        if (runs[k] != null) return
        val run = SelfUpdateRun()
        runs[k] = run
        scope.launch {
            repeat(31) { i ->
                delay(500)
                run.phase = if (i < 24) "Đang tải…" else "Đang cài…"
                // i runs from 0 to 30, so progress goes 0 → 1.0 in steps of 1/30 over about 15.5
                // s. The label switches at i = 24, which is 80 %.
                run.overall = (i / 30.0)
            }
            run.finished = true
            runs.remove(k)
        }
    }

    /** Cài lần lượt các module có bản mới trong [infos], rồi đọc lại tin để kiểm tra. */
    fun updateModules(ctx: Context, session: AGSSession, t: ConvTarget) {
        val k = t.cacheKey
        val mods = infos[k]?.modules.orEmpty()
        if (moduleStates[k] == ModuleState.Installing || mods.isEmpty()) return
        moduleStates[k] = ModuleState.Installing
        scope.launch {
            val mid = ArrayList<String>()
            val result = withContext(Dispatchers.IO) {
                val c = HostClient(ctx.applicationContext, session, t)
                mods.forEach { m ->
                    // Cài từng module một.
                    val kick = runCatching {
                        c.rawPostSlow("api/plugins/install", JSONObject().put("id", m.id).toString(), 60)
                    }
                    if (kick.isFailure)
                        return@withContext ModuleState.Failed("Không gọi được máy để cài ${m.name}")
                    // Chờ cái này xong mới cài cái khác, tối đa 10 phút/cái.
                    for (waited in 1..600) {
                        delay(1000)
                        val st = runCatching { JSONObject(c.rawGet("api/plugins/install/status")) }.getOrNull()
                            ?: continue
                        val err = st.optString("error")
                        if (err.isNotEmpty() && !st.isNull("error"))
                            return@withContext ModuleState.Failed("${m.name}: $err")
                        // Both checks are needed, so that a finished status left over from the
                        // previous module does not end this wait early.
                        if (HostUpdateLogic.statusLaCua(st, m.id) && HostUpdateLogic.statusXong(st)) break
                    }
                    mid += "${m.name} ${m.latest}".trim()
                }
                ModuleState.Done(mid.joinToString(", "))
            }
            refresh(ctx.applicationContext, session, t)
            if (result !is ModuleState.Done) {
                moduleStates[k] = result
                return@launch
            }
            // Máy trả module về rồi mà quét lại vẫn thấy con cũ? Cài không vào - đừng báo thành công.
            HostUpdateLogic.conBaoBanCu(mods, infos[k]?.modules.orEmpty()).takeIf { it.isNotEmpty() }?.let { bi ->
                moduleStates[k] = ModuleState.Failed("cài xong nhưng máy vẫn báo bản cũ: " +
                    bi.joinToString(", ") { "${it.name} → ${it.latest}" })
                return@launch
            }
            moduleStates[k] = result
            delay(10_000)
            // The Done message is removed after 10 s only if nothing has replaced it meanwhile.
            if (moduleStates[k] is ModuleState.Done) moduleStates.remove(k)
        }
    }
}
