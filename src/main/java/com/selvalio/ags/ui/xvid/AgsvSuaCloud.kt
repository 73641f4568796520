/*
 * Runs an editing screen for a project stored in the cloud. It loads the project through the
 * command channel `lenh` and copies its state into Compose state for the UI. Each new project
 * snapshot goes to a local-only engine, which drives the preview and thumbnails. Source media
 * moves through other online devices: `cacMay` lists them, `layHostVaMay` and `layApiHost` pick
 * the first one that opens the project, `chayDayNguon` pushes local files to it and `keoNguonHost`
 * pulls missing files back. `nap` must run first, because it turns on command mode, and `dong`
 * ends everything by cancelling the shared scope.
 */
package com.selvalio.ags.ui.xvid

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.DeviceId
import com.selvalio.ags.ui.agent.AgsChonChatAgent
import com.selvalio.ags.ui.diag.AppToast
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Màn sửa agsv chạy trên một dự án trên đám mây: lệnh ghi qua AgsvSuaLenh,
 * media nguồn đẩy lên / kéo về qua máy host đang online.
 */
class AgsvSuaCloud(
    val ctx: Context,
    val session: AGSSession,
    val pid: String,
) {
    /**
     * All launched work runs on the main dispatcher under a supervisor, so a failing child does
     * not cancel its siblings. Blocking calls switch to IO explicitly, and `dong` cancels the
     * whole scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** engine chỉ chạy local; nguồn lấy từ store của engine */
    val engine = AgsvEngine(ctx, AgsvSuaAPI(ctx, session, null, ""))
        .also { it.chiLocal = true }

    /**
     * Load state: Dang while `nap` runs, Xong on success, and Loi with the error text returned by
     * `napTuCloud`.
     */
    sealed class Tai {
        object Dang : Tai()
        object Xong : Tai()
        data class Loi(val s: String) : Tai()
    }
    var tai by mutableStateOf<Tai>(Tai.Dang); private set
    /**
     * Becomes true only after a successful `nap`. `kichDayNguon` and `veTruoc` check it before
     * pushing media or polling.
     */
    var cheDoLenh by mutableStateOf(false); private set

    /**
     * Replaced as a whole on every status callback and applied snapshot, so derived getters such
     * as `clips` and `khungDA` always read the latest project.
     */
    var duAn by mutableStateOf(JSONObject()); private set
    var soChoGui by mutableStateOf(0); private set
    var trangThaiLenh by mutableStateOf(""); private set
    var trangThaiDay by mutableStateOf(""); private set
    var cat by mutableStateOf<List<AgsvDanhMuc.Muc>>(emptyList()); private set
    var locDS by mutableStateOf<List<AgsvDanhMuc.Muc>>(emptyList()); private set
    var fxDS by mutableStateOf<List<AgsvDanhMuc.Muc>>(emptyList()); private set
    /**
     * Set once `nap` succeeds. Until then `moiTruongAp` returns null for the fx list instead of an
     * empty list.
     */
    var hinhTai by mutableStateOf(false); private set

    val clips: List<JSONObject> get() = com.selvalio.ags.ui.xvid.clips(duAn)
    /**
     * Anything other than exactly two numbers falls back to 720 by 1280. For example, [1080,1920]
     * gives 1080 to 1920, while [1080] gives the default.
     */
    val khungDA: Pair<Int, Int>
        get() = J.soMang(duAn.opt("khung"))
            ?.takeIf { it.size == 2 }
            ?.let { it[0].toInt() to it[1].toInt() }
            ?: (720 to 1280)
    /**
     * An empty or missing name falls back to the project id.
     */
    val tenDuAnGan: String get() = duAn.optString("ten").ifEmpty { pid }

    val agentGan = AgsChonChatAgent(ctx.applicationContext)

    var agentBannerTom by mutableStateOf<String?>(null)
    var agentBannerSo by mutableStateOf(0)

    var moTuLink by mutableStateOf<Pair<Boolean, Int>?>(null)
    var moThem2b by mutableStateOf<Pair<String, Int>?>(null)

    /** (cảnh, lựa chọn, thời điểm) — đọc khi gửi agent */
    var nguCanhUI by mutableStateOf(Triple(0, null as String?, 0.0))

    /**
     * Reads `nguCanhUI` once, at call time, so the UI must update it before calling. Builds a
     * context description from `duAn` plus that scene, choice and time, wraps the user text in it,
     * sends the result through `agentGan`, then starts processing.
     */
    suspend fun guiAgentGan(text: String, element: String = "") {
        val (canh, kieu, thoi) = nguCanhUI
        val loi = AgsvAgentGan.bocLoi(pid, AgsvAgentGan.ngCanhChu(duAn, canh, kieu, thoi), text, element)
        agentGan.gui(loi, session)
        agentGan.batXuLy()
    }

    /** tiến độ kéo nguồn theo sha */
    sealed class Tien {
        /**
         * TaiVe holds a local download fraction, shown times 100 by `tienCanh`. ChoMay names the
         * device being waited for. HostKeo counts bytes the host has pulled against the total. Loi
         * holds the host's error text.
         */
        data class TaiVe(val x: Double) : Tien()
        data class ChoMay(val may: String) : Tien()
        data class HostKeo(val da: Long, val tong: Long) : Tien()
        data class Loi(val s: String) : Tien()
    }
    /**
     * Keyed by source sha. `keoNguonHost` writes it and `tienCanh` reads it. An entry is removed
     * once its download finishes or the host reports it done.
     */
    val nguonTien = mutableStateMapOf<String, Tien>()
    /**
     * Keyed by `khoaThumb`, so any change to a scene, the frame, the tone or the transition
     * produces a new key and a fresh capture. `donThumbCu` prunes the map once it passes 160
     * entries.
     */
    val anhKhoa = mutableStateMapOf<String, Bitmap>()
    /**
     * Keys whose capture is in progress, so `canThumb` does not queue them a second time.
     */
    val dangChup = mutableStateListOf<String>()
    /**
     * Scene indices waiting for the thumbnail worker. `chayHang` ensures only one worker coroutine
     * drains this list at a time.
     */
    private val hang = ArrayList<Int>()
    private var chayHang = false
    /**
     * While this is positive, the thumbnail worker waits in 300 ms steps before each capture.
     */
    var uuTien = 0

    /**
     * The single running push job. A second trigger never starts a parallel push.
     */
    private var dayJob: Job? = null
    /**
     * Records a push request that arrived while `dayJob` was running, so that one more pass runs
     * after it ends.
     */
    private var dayLai = false

    /**
     * Receives the project id, an HTTP client, an on-disk queue directory, the device id, the
     * shared scope, a supplier of the apply environment, and a callback for each applied snapshot.
     */
    val lenh = AgsvSuaLenh(
        pid,
        XvidCloud.lenhHttp(ctx, session),
        File(ctx.filesDir, "agsv-hang"),
        DeviceId.current(ctx),
        scope,
        { moiTruongAp() },
        { da ->
            duAn = da
            // Keeps the engine in step with every applied snapshot, so preview and thumbnails
            // match the project.
            engine.capNhat(da)
        },
    )

    /**
     * Identifies this device when `AgsvDayNguon.lap` plans which files to push.
     */
    private val maMay: String = DeviceId.current(ctx)

    /**
     * Wires the callbacks of `lenh` after construction. A toast appears only when the status text
     * actually changes and is non-empty, so repeated callbacks with the same text stay quiet.
     */
    init {
        lenh.khiTrangThai = {
            soChoGui = lenh.soChoGui
            duAn = lenh.duAn
            if (lenh.trangThaiLenh != trangThaiLenh) {
                trangThaiLenh = lenh.trangThaiLenh
                if (trangThaiLenh.isNotEmpty()) {
                    AppToast.show(trangThaiLenh)
                }
            }
        }
        // Each manifest is split into path and file tables and passed to the engine's store, so
        // `local` and `shaCua` lookups follow the server.
        lenh.khiManifest = { m ->
            val (duong, tep) = AgsvNguonCho.bang(m)
            engine.store.capNhatBang(duong, tep)
        }
        lenh.khiDayNguon = { kichDayNguon() }
    }

    /**
     * Requires command mode on this object or on `lenh`. A call made while a push runs only sets
     * `dayLai`. The finally block then starts exactly one follow-up pass, so many triggers
     * collapse into at most one extra run.
     */
    fun kichDayNguon() {
        if (!cheDoLenh && !lenh.cheDoLenh) return
        if (dayJob != null) {
            dayLai = true
            return
        }
        dayJob = scope.launch {
            try {
                chayDayNguon()
            } finally {
                dayJob = null
                if (dayLai) {
                    dayLai = false
                    kichDayNguon()
                }
            }
        }
    }

    /**
     * Plans against an empty host table, so the count covers every local file that would need
     * pushing if no host held anything.
     */
    private fun demChoDay(): Int =
        AgsvDayNguon.lap(lenh.manifestHead, emptyMap(), maMay) { engine.store.local(it) != null }.day.size

    /**
     * Tries each online device in order. It asks the device to open the project and, if a project
     * handle comes back, builds an API bound to it, calls `mo`, and returns it together with that
     * device's id. Failures are logged and the next device is tried. Returns null when no device
     * works.
     */
    suspend fun layHostVaMay(): Pair<AgsvSuaAPI, String?>? {
        for ((t, dev) in cacMay()) {
            val hp = withContext(Dispatchers.IO) {
                runCatching {
                    val p = AgsvSuaAPI(ctx, session, t, "").cloudMo(pid)?.first
                        ?: if (BuildConfig.DEBUG && AgsvSuaLab.hostThu != null) "lab-p" else null
                    if (p.isNullOrEmpty()) null
                    else AgsvSuaAPI(ctx, session, t, p).also { it.mo() }
                }.onFailure {
                    AgsvSuaLab.log("layHostVaMay " + it.javaClass.simpleName + ": " + it.message)
                }.getOrNull()
            }
            if (hp != null) return hp to dev
        }
        return null
    }

    /**
     * Posts a manifest change saying these entries now live on device `may`. Only on HTTP 200 does
     * it apply the same change to the manifest head of `lenh`, keeping the local and server views
     * in step. A null response ends the call silently.
     */
    private suspend fun doiWhereSangHost(ms: List<AgsvDayNguon.Muc>, may: String) {
        if (ms.isEmpty() || !lenh.cheDoLenh) return
        val body = AgsvDayNguon.thanManifest(ms, may) { runCatching { engine.daiNguon(it) }.getOrNull() }
        val r = withContext(Dispatchers.IO) {
            XvidCloud.lenhHttp(ctx, session).goi("POST", "api/app/xvid/projects/" + pid + "/manifest", null, body)
        } ?: return
        if (r.first == 200) {
            lenh.datManifest(AgsvDayNguon.ap(lenh.manifestHead, ms, may))
        }
        AgsvSuaLab.log("doi-where n=" + ms.size + " host=" + may.take(12) + " http=" + r.first)
    }

    /** đẩy media local lên máy host; lỗi tạm thì chờ rồi thử lại */
    private suspend fun chayDayNguon() {
        var lan = 0
        val boQua = HashSet<String>()
        // When the project has no host yet, media must reach some computer. In that case both "no
        // host" and failed uploads wait fixed intervals (30 s and 15 s) indefinitely instead of
        // spending the `nhip` budget.
        val chuaHost = !AgsvCloudDs.coHost(engine.api.p)
        if (chuaHost && demChoDay() == 0) return
        while (true) {
            if (!lenh.cheDoLenh) return
            val hv = layHostVaMay()
            val host = hv?.let { p ->
                withContext(Dispatchers.IO) { runCatching { p.first.bangNguon() }.getOrNull() }
            }
            if (hv == null || host == null) {
                if (chuaHost) {
                    // The count excludes skipped paths. For example, 5 pending with 2 in `boQua`
                    // shows 3. A count of 0 ends the job with an empty status.
                    val n = demChoDay() - boQua.size
                    if (n <= 0) {
                        trangThaiDay = ""
                        return
                    }
                    trangThaiDay = "$n t\u1ec7p ch\u1edd \u0111\u1ea9y v\u1ec1 m\u00e1y t\u00ednh (ch\u01b0a n\u1ed1i \u0111\u01b0\u1ee3c m\u00e1y t\u00ednh n\u00e0o) \u2014 t\u1ef1 \u0111\u1ea9y khi m\u00e1y t\u00ednh b\u1eadt."
                    delay(30000L)
                    continue
                }
                // With an existing host, `nhip(lan)` gives the next wait in seconds, or null to
                // give up. `lan` grows with each failed round.
                val d = AgsvDayNguon.nhip(lan) ?: return
                delay((1000 * d).toLong())
                lan++
                continue
            }
            val kh = AgsvDayNguon.lap(lenh.manifestHead, host, maMay) { engine.store.local(it) != null }
            // Removes paths already handled in earlier rounds, so a file is never uploaded twice
            // in one run.
            kh.day.removeAll { boQua.contains(it.duong) }
            AgsvSuaLab.log("day-nguon ke-hoach day=" + kh.day.size + " thieu=" + kh.thieuBlob.size +
                " may-khac=" + kh.mayKhac.size)
            val (hostApi, may) = hv
            if (may != null && kh.doiWhere.isNotEmpty()) {
                doiWhereSangHost(kh.doiWhere, may)
            }
            if (kh.day.isEmpty()) {
                trangThaiDay = AgsvDayNguon.thongBao(kh)
                return
            }
            var loiTam: String? = null
            for ((i, m) in kh.day.withIndex()) {
                // An entry whose local file is gone is skipped without being added to `boQua`.
                val f = engine.store.local(m.duong) ?: continue
                // The status shows how many files remain; with 4 planned, the second iteration
                // (i=1) reports 3.
                trangThaiDay = AgsvDayNguon.thongBao(kh, kh.day.size - i)
                try {
                    withContext(Dispatchers.IO) { hostApi.dayNguon(m, f) }
                    boQua.add(m.duong)
                    if (may != null) {
                        doiWhereSangHost(listOf(m), may)
                    }
                } catch (e: AgsvSuaAPI.Loi) {
                    // A permanent error marks the path as skipped and moves on to the next file. A
                    // temporary error breaks out, so the whole round is replanned after a wait.
                    if (e.vinHien) {
                        boQua.add(m.duong)
                        trangThaiDay = "Kh\u00f4ng \u0111\u01b0a \u0111\u01b0\u1ee3c \u00ab" + m.duong +
                            "\u00bb l\u00ean m\u00e1y t\u00ednh: " + e.text
                        AgsvSuaLab.log("day-nguon loi-vinh-vien " + m.duong + " " + e.text)
                        continue
                    }
                    loiTam = e.text
                    break
                } catch (e: Exception) {
                    loiTam = e.message
                    break
                }
            }
            // When no error occurred, the loop still replans. The next round drops the uploaded
            // paths and ends once `day` is empty.
            if (loiTam != null) {
                if (chuaHost) {
                    trangThaiDay = "Ch\u01b0a \u0111\u1ea9y \u0111\u01b0\u1ee3c media v\u1ec1 m\u00e1y t\u00ednh (" +
                        loiTam + ") \u2014 th\u1eed l\u1ea1i sau \u00edt gi\u00e2y\u2026"
                    delay(15000L)
                    continue
                }
                val s = AgsvDayNguon.nhip(lan)
                if (s == null) {
                    trangThaiDay = "Ch\u01b0a \u0111\u01b0a \u0111\u01b0\u1ee3c media l\u00ean m\u00e1y t\u00ednh (" +
                        loiTam + "). M\u1edf l\u1ea1i d\u1ef1 \u00e1n \u0111\u1ec3 th\u1eed l\u1ea1i."
                    return
                }
                trangThaiDay = "Ch\u01b0a \u0111\u01b0a \u0111\u01b0\u1ee3c media l\u00ean m\u00e1y t\u00ednh (" +
                    loiTam + ") \u2014 th\u1eed l\u1ea1i sau " + s.toInt() + "s\u2026"
                delay((1000 * s).toLong())
                lan++
            }
        }
    }

    /**
     * Builds the environment `lenh` uses to apply commands: category ids by kind, animation and
     * sticker existence checks, source registration, text measuring through the engine, and the
     * sorted transition list. A sticker counts as present only if its asset opens without
     * throwing.
     */
    fun moiTruongAp(): AgsvApEnv {
        val bay = AgsvTrans.bay.sorted()
        return AgsvApEnv(
            { l -> cat.filter { it.loai == l }.map { it.id } },
            { AgsvChuAnim.anim(it) != null },
            { if (hinhTai) fxDS.map { it.id } else null },
            { sha, am -> engine.store.dangKyNguon(sha, am) },
            null,
            { runCatching { ctx.assets.open("agsvsticker/st_$it.png").close() }.isSuccess },
            { t, f, s, w -> engine.doChu(t, f, s, w) },
            bay,
            { sha -> engine.store.nguonThemCanh(sha) },
        )
    }

    /**
     * On success, `duAn` is taken from `lenh` before `engine.capNhat`, so the engine starts from
     * the loaded project. Loading the catalog and pulling sources then run in the background. On
     * failure, command mode stays off.
     */
    suspend fun nap() {
        tai = Tai.Dang
        val e = lenh.napTuCloud()
        if (e == null) {
            scope.launch { napDanhMuc() }
            hinhTai = true
            tai = Tai.Xong
            cheDoLenh = true
            duAn = lenh.duAn
            engine.capNhat(duAn)
            scope.launch { keoNguonHost() }
        } else {
            tai = Tai.Loi(e)
        }
    }

    /**
     * Order matters: stop the command channel, then the engine, then cancel the scope, which ends
     * push, pull and thumbnail jobs. The object cannot be reused afterwards.
     */
    fun dong() {
        lenh.thoat()
        engine.stop()
        scope.cancel()
    }

    /**
     * Returning to the foreground flushes queued commands and resumes polling, but only after a
     * successful load. `veNen` only stops polling.
     */
    fun veTruoc() {
        if (cheDoLenh) {
            lenh.kichGui()
            lenh.batPoll()
        }
    }

    fun veNen() {
        lenh.tatPoll()
    }

    /**
     * Each setter translates its value into a command through `AgsvUIDich` and sends it with
     * `lenhCheDo`.
     */
    fun datAmVol(v: Double) {
        lenh.lenhCheDo(AgsvUIDich.amVol(v))
    }

    fun datTong(s: String) {
        lenh.lenhCheDo(AgsvUIDich.tong(s))
    }

    fun datKhung(w: Int, h: Int) {
        lenh.lenhCheDo(AgsvUIDich.khung(w, h))
    }

    fun datChuyenDai(v: Double) {
        lenh.lenhCheDo(AgsvUIDich.chuyenDai(v))
    }

    fun datKieuChuyenChung(s: String) {
        datKieuChuyenChung2(s)
    }

    /**
     * Feeds a status text through the same callback that `lenh` uses, so it toasts only if it
     * differs from the current status.
     */
    fun baoLenh(s: String) {
        lenh.trangThaiLenh = s
        lenh.khiTrangThai()
    }

    fun hoanTac() {
        lenh.hoanTacLenh()
    }

    fun lamLai() {
        lenh.lamLaiLenh()
    }

    fun napDanhMucLab() {
        locDS = emptyList()
        fxDS = emptyList()
    }

    /**
     * The lab flag `danhMucRong` empties the filter and effect lists but keeps the categories.
     */
    private fun apDanhMuc(b: AgsvDanhMuc.Bo) {
        cat = b.cat
        locDS = if (AgsvSuaLab.danhMucRong) emptyList() else b.loc
        fxDS = if (AgsvSuaLab.danhMucRong) emptyList() else b.fx
    }

    private val tepDem: File get() = File(ctx.filesDir, "AGS/agsv-danhmuc-cache.json")

    /**
     * Applies the catalog in stages. First the built-in set plus the cache file are applied at
     * once. Then a host is asked for its catalog; if `canGhiDem` accepts it, it is merged with the
     * cache, written to disk, and applied together with the cache and built-in set. A missing
     * cache or host leaves the earlier stage in place.
     */
    suspend fun napDanhMuc() {
        val tinh = AgsvDanhMucTinh.tinh(ctx)
        val dem = withContext(Dispatchers.IO) {
            runCatching { AgsvDanhMuc.giaiMa(tepDem.readText()) }.getOrNull()
        }
        apDanhMuc(AgsvDanhMuc.tron(null, dem, tinh))
        val hp = layApiHost() ?: return
        val host = withContext(Dispatchers.IO) { runCatching { hp.danhMuc() }.getOrNull() }
        if (!AgsvDanhMuc.canGhiDem(host)) return
        withContext(Dispatchers.IO) {
            runCatching {
                tepDem.parentFile?.mkdirs()
                tepDem.writeText(AgsvDanhMuc.maHoa(AgsvDanhMuc.gopDem(host, dem)))
            }
        }
        apDanhMuc(AgsvDanhMuc.tron(host, dem, tinh))
    }

    /** các máy online khác máy này: (đích, id máy) */
    private suspend fun cacMay(): List<Pair<ConvTarget, String?>> = withContext(Dispatchers.IO) {
        // In debug builds, a configured lab host replaces device discovery.
        if (BuildConfig.DEBUG) {
            val hostThu = AgsvSuaLab.hostThu
            if (hostThu != null) return@withContext listOf(hostThu)
        }
        // Any network or parse failure yields an empty list. Only entries that are online and
        // whose id differs from this device are kept, each paired with its id.
        val me = DeviceId.current(ctx)
        val body = runCatching {
            session.http.get(AGSAuthConfig.endpoint(ctx, "api/app/devices")).use { it.body?.string() ?: "" }
        }.getOrNull() ?: return@withContext emptyList()
        val ds = runCatching { JSONObject(body).optJSONArray("devices") }.getOrNull()
            ?: return@withContext emptyList()
        (0 until ds.length())
            .mapNotNull { ds.optJSONObject(it) }
            .filter { it.optBoolean("online") && it.optString("id") != me }
            .map { (ConvTarget.Cloud(it.optString("id"), it.optString("label")) as ConvTarget) to it.optString("id") }
    }

    /**
     * Same device search as `layHostVaMay`, returning only the API.
     */
    suspend fun layApiHost(): AgsvSuaAPI? {
        for ((t, _) in cacMay()) {
            val hp = withContext(Dispatchers.IO) {
                runCatching {
                    val p = AgsvSuaAPI(ctx, session, t, "").cloudMo(pid)?.first
                        ?: if (BuildConfig.DEBUG && AgsvSuaLab.hostThu != null) "lab-p" else null
                    if (p.isNullOrEmpty()) null
                    else AgsvSuaAPI(ctx, session, t, p).also { it.mo() }
                }.onFailure {
                    AgsvSuaLab.log("layApiHost " + it.javaClass.simpleName + ": " + it.message)
                }.getOrNull()
            }
            if (hp != null) return hp
        }
        return null
    }

    /** kéo các nguồn còn thiếu về máy này qua máy host đầu tiên nhận dự án */
    suspend fun keoNguonHost() {
        // Recomputed on each call against the current `duAn` and store, so paths downloaded in the
        // meantime drop out.
        fun thieu() = AgsvCloudDs.duongThieu(AgsvDung.nguon(duAn)) { engine.store.local(it) != null }
        if (thieu().isEmpty()) return
        // The engine's pull flag stays set for the whole pull and is cleared in finally, even on
        // cancellation or an early return.
        engine.dangKeo = true
        engine.capNhatNhan()
        try {
            // Only the first device that opens the project and passes `mo` is used; once its loop
            // ends, the function returns.
            for ((t, _) in cacMay()) {
                val r = withContext(Dispatchers.IO) {
                    runCatching { AgsvSuaAPI(ctx, session, t, "").cloudMo(pid) }.getOrNull()
                } ?: continue
                val hp = AgsvSuaAPI(ctx, session, t, r.first)
                if (withContext(Dispatchers.IO) { runCatching { hp.mo() }.isFailure }) continue
                // Starts as the shas the host reported from `cloudMo` and shrinks to those still
                // missing on this device.
                var choHost = r.second.toMutableSet()
                // 1,800,000 ms gives the host loop a 30-minute deadline.
                val han = System.currentTimeMillis() + 1800000L
                while (scope.isActiveSafe()) {
                    // Progress is set to 0 before each download and removed afterwards. The engine
                    // rebuilds only when `dam` returns a result.
                    for (duong in AgsvCloudDs.chonKeo(thieu(), { engine.store.shaCua(it) }, choHost)) {
                        val sha = engine.store.shaCua(duong) ?: continue
                        nguonTien[sha] = Tien.TaiVe(0.0)
                        val u = withContext(Dispatchers.IO) { engine.store.dam(duong, hp) }
                        nguonTien.remove(sha)
                        if (u != null) {
                            engine.xayLai(duAn)
                        }
                    }
                    val canSha = thieu().mapNotNull { engine.store.shaCua(it) }.toSet()
                    choHost = choHost.intersect(canSha).toMutableSet()
                    if (choHost.isEmpty() || System.currentTimeMillis() > han) {
                        for (sha in choHost) nguonTien.remove(sha)
                        return
                    }
                    // Polls the host's own pull progress; a failed poll ends the pull.
                    val tt = withContext(Dispatchers.IO) { runCatching { hp.tienKeo(pid) }.getOrNull() }
                    if (tt == null) {
                        for (sha in choHost) nguonTien.remove(sha)
                        return
                    }
                    var conCho = false
                    var vuaXong = false
                    for (sha in choHost.toList()) {
                        val x = tt.firstOrNull { it.sha == sha } ?: continue
                        when (x.tt) {
                            "loi" -> nguonTien[sha] = Tien.Loi(x.loi)
                            "xong" -> {
                                choHost.remove(sha)
                                nguonTien.remove(sha)
                                vuaXong = true
                            }
                            "cho_may" -> {
                                nguonTien[sha] = Tien.ChoMay(x.may)
                                conCho = true
                            }
                            else -> {
                                nguonTien[sha] = Tien.HostKeo(x.da, x.tong)
                                conCho = true
                            }
                        }
                    }
                    // A sha just finished on the host, so the loop goes straight back to download
                    // it without the 2 s wait.
                    if (vuaXong) continue
                    // chỉ còn nguồn lỗi, không còn gì đang chờ ⇒ dừng
                    if (!conCho && choHost.isNotEmpty() && choHost.all { nguonTien[it] is Tien.Loi }) return
                    delay(2000L)
                }
                return
            }
        } finally {
            engine.dangKeo = false
            engine.capNhatNhan()
        }
    }

    /**
     * True when the scope has no Job or its Job is still active.
     */
    private fun CoroutineScope.isActiveSafe(): Boolean {
        val job = this.coroutineContext[Job]
        return !(job != null && !job.isActive)
    }

    /**
     * Combines the scene clip, frame size, tone, transition length and a fixed 0.05. An
     * out-of-range scene uses an empty object.
     */
    fun khoaThumb(canh: Int): String =
        AgsvCanhOps.khoaThumb(
            clips.getOrNull(canh) ?: JSONObject(),
            listOf(khungDA.first, khungDA.second),
            (duAn.opt("tong") as? String) ?: "",
            J.n(duAn, "chuyen") ?: 0.0,
            0.05,
        )

    /**
     * True when a source of the scene has no local file.
     */
    fun canhThieuNguon(canh: Int): Boolean =
        AgsvCloudDs.canhThieu(duAn) { engine.store.local(it) != null }.contains(canh)

    /**
     * Picks one label per scene. The lowest local fraction wins first: 0.42 and 0.9 give "42%".
     * Next comes the lowest host percent, with a zero total counting as 0: 300 of 1000 gives "host
     * 30%". Then the first waiting device is shown. Null means no progress to report.
     */
    fun tienCanh(canh: Int): String? {
        val c = clips.getOrNull(canh) ?: return null
        val ts = AgsvCloudDs.nguonCanh(c)
            .filter { engine.store.local(it) == null }
            .mapNotNull { engine.store.shaCua(it) }
            .mapNotNull { nguonTien[it] }
        ts.filterIsInstance<Tien.TaiVe>().minOfOrNull { it.x }?.let {
            return (100 * it).toInt().toString() + "%"
        }
        ts.filterIsInstance<Tien.HostKeo>()
            .minOfOrNull { if (it.tong > 0L) (it.da * 100 / it.tong).toInt() else 0 }
            ?.let { return "host " + it + "%" }
        val may = ts.filterIsInstance<Tien.ChoMay>().firstOrNull()
        if (may != null) {
            return "ch\u1edd " + may.may
        }
        return null
    }

    /**
     * Queues the scene unless its key is already captured, being captured, or queued, and starts a
     * worker if none is running. The worker always takes the lowest index first. It waits up to 80
     * × 250 ms = 20 s for the engine to match `duAn` and stop playing, and captures only if that
     * holds.
     */
    fun canThumb(canh: Int) {
        if (BuildConfig.DEBUG && AgsvSuaLab.lenh.contains("tatthumb")) return
        val k = khoaThumb(canh)
        if (anhKhoa.containsKey(k) || dangChup.contains(k) || hang.contains(canh)) return
        hang.add(canh)
        if (chayHang) return
        chayHang = true
        scope.launch {
            while (true) {
                val c = hang.minOrNull() ?: break
                hang.removeAll { it == c }
                if (c !in clips.indices || anhKhoa.containsKey(khoaThumb(c))) continue
                while (uuTien > 0) {
                    delay(300L)
                }
                if (canhThieuNguon(c)) continue
                var cho = 0
                while (cho < 80 && (!engine.daKhop(duAn) || engine.dangPhat)) {
                    delay(250L)
                    cho++
                }
                // The key is recomputed after the wait, because the project may have changed.
                val kk = khoaThumb(c)
                if (engine.daKhop(duAn) && !engine.dangPhat && !anhKhoa.containsKey(kk)) {
                    dangChup.add(kk)
                    val img = engine.chupCanh(c)
                    if (img != null) {
                        anhKhoa[kk] = img
                        if (anhKhoa.size > 160) {
                            donThumbCu()
                        }
                    }
                    dangChup.remove(kk)
                    AgsvSuaLab.log("thumb canh=" + c + " ok=" + (img != null) + " kich=" +
                        (img?.let { it.width.toString() + "x" + it.height } ?: "-"))
                }
            }
            // After draining the queue, the worker clears its flag and calls `thaChup` on the
            // engine.
            chayHang = false
            engine.thaChup()
        }
    }

    /**
     * Drops pending requests only; a capture already in progress continues.
     */
    fun huyThumb(canh: Int) {
        hang.removeAll { it == canh }
    }

    /** bỏ ảnh thumb của khoá không còn ứng với cảnh nào */
    private fun donThumbCu() {
        // Keeps only keys that match a current scene; runs when the map grows past 160 images.
        val con = clips.indices.map { khoaThumb(it) }.toSet()
        for (k in anhKhoa.keys.toList()) {
            if (!con.contains(k)) {
                anhKhoa.remove(k)
            }
        }
    }
}
