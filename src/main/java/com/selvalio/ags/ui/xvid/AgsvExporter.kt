package com.selvalio.ags.ui.xvid

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.media3.common.Effect
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.util.SharedCache
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Vòng đời XUẤT. Dùng Media3 Transformer: dựng Composition rồi gắn Presentation
 * để co cạnh ngắn theo LỰA CHỌN NGƯỜI DÙNG (Thấp/Vừa/Cao).
 *
 * Giai đoạn-xuất gác bằng cờ trong SharedPreferences. ĐỦ-NGUỒN: thiếu → KHÔNG xuất,
 * báo "Nguồn chưa về". Kết quả vào cache rồi LƯU VÀO ẢNH (MediaStore).
 *
 * Transformer CHẠY TRÊN LUỒNG CÓ LOOPER (main); coroutine này không cần Main — progress
 * polling chạy trong Thread phụ.
 */
class AgsvExporter(private val ctx: Context) {

    data class Muc(val ten: String, val canh: Int)

    var dang by mutableStateOf(false); private set
    /** "Đang chờ nguồn về…" — build SAU khi đủ. */
    var dangCho by mutableStateOf(false); private set
    /** Thông điệp chờ. */
    var cho by mutableStateOf("")
    /** Cờ hết hạn, đặt lại khi khởi-xuất. */
    var hetHan by mutableStateOf(false)
    var tienDo by mutableDoubleStateOf(0.0) // 0..1
    var trang by mutableStateOf("")
    var ketQua: File? by mutableStateOf(null)
    var loi: String? by mutableStateOf(null)
    var canh by mutableIntStateOf(docCanh()); private set

    /** Bận khi đang xuất hoặc đang chờ nguồn. */
    val ban: Boolean get() = dang || dangCho

    @Volatile private var transformer: Transformer? = null // để HUỶ encode giữa chừng
    @Volatile private var xongHienTai: CountDownLatch? = null
    private var job: Job? = null                            // coroutine khởi-xuất (còn chờ nguồn được)

    fun datCanh(v: Int) {
        // Values other than 540, 720 and 1080 are ignored without any change.
        if (v !in listOf(540, 720, 1080)) return
        canh = v
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(KEY_CANH, v).apply()
    }

    /**
     * HUỶ. Bất kể còn đang CHỜ dựng nguồn (dangCho, chưa khởi encode) hay đang ENCODE (dang)
     * — đều phải huỷ.
     * transformer.cancel() phải chạy trên luồng có Looper (main) như lúc start().
     */
    fun huy() {
        // Cancelling while choNguon is suspended ends the coroutine before xuat is reached.
        job?.cancel(); job = null
        Handler(Looper.getMainLooper()).post { runCatching { transformer?.cancel() }; xongHienTai?.countDown() }
        // The cancellation message is shown only if something was actually running.
        if (dang || dangCho) { loi = "Đã huỷ xuất."; dang = false; dangCho = false; trang = "" }
        // The flag is cleared so the next start does not treat this as an interrupted export.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KEY_DANG).apply()
    }

    /** Lab: đặt trạng thái xuất giả; "xong" tạo thẳng MP4 tại chỗ — bỏ qua dựng Composition. */
    fun labEp(trangThai: String, file: File? = null) {
        when (trangThai) {
            "chay" -> { dang = true; tienDo = 0.42; trang = "Đang xuất…"; ketQua = null; loi = null }
            "xong" -> { dang = false; ketQua = file ?: File(thuMuc(ctx), "lab.mp4")
                .apply { if (!exists()) writeBytes(ByteArray(64)) }; trang = ""; tienDo = 1.0 }
            else -> { dang = false; dangCho = false; ketQua = null }
        }
    }

    /** KHỞI-XUẤT cho vòng UI: trạng thái Đang-chờ, chờ [choNguon] rồi MỚI xuất.
     *  [choNguon] chạy sau khi đã chiếm cờ dangCho:
     *  - true → xuất;
     *  - false hoặc lỗi → KHÔNG xuất.
     *  Huỷ trong lúc chờ = cancel coroutine. */
    fun bat(scope: CoroutineScope, engine: AgsvEngine, duAn: JSONObject,
            ten: String, choNguon: suspend () -> Boolean = { true }) {
        // This refuses a second start while exporting or waiting for sources.
        if (ban) return
        job?.cancel()
        job = scope.launch {
            loi = null; ketQua = null; hetHan = false
            dangCho = true; cho = "Đang kiểm nguồn…"
            // If choNguon throws, its message is shown as the error and nothing is exported.
            val du = try { choNguon() } catch (e: CancellationException) { throw e } catch (e: Exception) { loi = e.message; false }
            dangCho = false; cho = ""
            if (du) xuat(engine, duAn, ten)
        }
    }

    /** Khởi một lần xuất. Trả tệp kết quả trong cache (để lưu ảnh/chia sẻ). */
    suspend fun xuat(engine: AgsvEngine, duAn: JSONObject, ten: String): File? {
        // A reentrant call returns null and leaves the running export's state untouched.
        if (dang) return null
        dang = true; tienDo = 0.0; loi = null; ketQua = null; trang = "Đang chuẩn bị nguồn…"
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // The flag stays set if the process dies mid-export. gianDoan sees it on the next start
        // and clears the cache folder. The finally block removes it on every normal exit.
        sp.edit().putBoolean(KEY_DANG, true).apply()
        return try {
            // LAB (chỉ bản debug): giả vòng-xuất — không đọc nguồn, không Transformer.
            if (BuildConfig.DEBUG && AgsvSuaLab.xuatLabEp == "xong") {
                return File(thuMuc(ctx), "lab-${System.currentTimeMillis()}.mp4")
                    .apply { writeBytes(ByteArray(128)) }
                    .also { ketQua = it; tienDo = 1.0 }
            }
            // Every source must have a local copy. If even one is missing, the export stops before
            // any build or encode.
            val thieu = AgsvDung.nguon(duAn).filter { engine.store.local(it) == null }
            if (thieu.isNotEmpty()) {
                loi = "Còn nguồn chưa về — chưa xuất."; return null
            }
            trang = "Đang dựng…"
            val (base, _) = withContext(Dispatchers.IO) { engine.dungChoXuat(duAn) }
            val comp = scale(base, canh)
            trang = "Đang xuất…"
            // An empty name becomes "video". Each run of characters outside ASCII letters, digits,
            // "_" and "-" becomes one "_". For example, "Lễ hội vui" becomes "L_h_i_vui", followed
            // by "-<millis>.mp4".
            val out = File(thuMuc(ctx), "${ten.ifEmpty { "video" }.replace(Regex("[^\\w\\-]+"), "_")}-${System.currentTimeMillis()}.mp4")
            val ok = withContext(Dispatchers.IO) { encode(comp, out) }
            if (!ok) {
                // A more specific message already set by encode is kept.
                if (loi == null) loi = AgsvXuatChu.loiXuat("mã hoá thất bại")
                out.delete(); null
            } else { ketQua = out; tienDo = 1.0; out }
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { loi = AgsvXuatChu.loiXuat(e.message ?: e.javaClass.simpleName); null }
        finally { dang = false; trang = ""; sp.edit().remove(KEY_DANG).apply() }
    }

    private fun scale(c: Composition, shortSide: Int): Composition {
        // Presentation goes first, so the existing video effects run on frames already scaled. The
        // short side is fixed to shortSide and the computed long side is rounded to a multiple of
        // 2.
        val eff = Effects(c.effects.audioProcessors,
            listOf<Effect>(Presentation.createForShortSide(shortSide)
                .copyWithUnsetSideRoundedTo(2)) + c.effects.videoEffects)
        // This forces an audio track into the output even when no sequence carries audio.
        return Composition.Builder(c.sequences).setEffects(eff)
            .experimentalSetForceAudioTrack(true).build()
    }

    /**
     * Mã hoá đồng bộ: START Transformer trên MAIN (bắt buộc có Looper), chờ xong/lỗi,
     * polling tiến độ từ luồng phụ. Trả true nếu file ra đời.
     */
    private fun encode(comp: Composition, out: File): Boolean {
        // encode waits on a latch that is only released by code posted to the main looper, so
        // calling it on main would block that looper forever.
        check(Looper.myLooper() != Looper.getMainLooper()) { "encode ngoài main" }
        val app = ctx.applicationContext
        val xong = CountDownLatch(1)
        xongHienTai = xong
        val err = AtomicReference<Exception?>(null)
        val main = Handler(Looper.getMainLooper())
        main.post {
            try {
                val tf = Transformer.Builder(app)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) { xong.countDown() }
                        override fun onError(composition: Composition, exportResult: ExportResult,
                                             exportException: ExportException) { err.set(exportException); xong.countDown() }
                    })
                    .build()
                transformer = tf
                // Nhịp polling trong luồng phụ, đọc tiến độ trên main; dừng khi xong.
                Thread {
                    val hold = ProgressHolder()
                    // The poller stops once the latch reaches zero, whether the export completed,
                    // failed or never started, so it cannot outlive the export for more than one
                    // 200 ms sleep.
                    while (xong.count > 0) {
                        main.post { if (tf.getProgress(hold) == Transformer.PROGRESS_STATE_AVAILABLE)
                            // The value is capped at 0.99 so that 1.0 only appears after xuat
                            // confirms a usable file. For example, a reported progress of 100
                            // gives 0.99.
                            tienDo = (hold.progress / 100.0).coerceIn(0.0, 0.99) }
                        try { Thread.sleep(200) } catch (e: InterruptedException) { break }
                    }
                }.start()
                tf.start(comp, out.absolutePath)
            } catch (e: Exception) { err.set(e); xong.countDown() }
        }
        // Chờ tối đa 10 phút để khỏi treo.
        if (!xong.await(600, TimeUnit.SECONDS)) {
            // On timeout the Transformer is cancelled on main, the same thread it was started on,
            // and the caller deletes the partial file.
            main.post { runCatching { transformer?.cancel() } }
            xong.countDown()
            loi = AgsvXuatChu.loiXuat("quá hạn 10 phút"); return false
        }
        err.get()?.let { loi = AgsvXuatChu.loiXuat(it.message ?: it.javaClass.simpleName); return false }
        // A completion callback alone is not success. The output must exist and be non-empty.
        return out.isFile && out.length() > 0
    }

    /**
     * Lưu file vào Thư viện ẢNH (MediaStore, Movies/AGS). KHÔNG chạm quyền ghi ngoài
     * trên Android 10+. Trả true nếu lưu được.
     */
    fun luuVaoAnh(file: File): Boolean = try {
        val cv = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            // RELATIVE_PATH and IS_PENDING exist only from API 29. IS_PENDING hides the entry
            // until it is reset to 0 after the copy.
            if (Build.VERSION.SDK_INT >= 29) {
                put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/AGS")
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
        }
        val uri = ctx.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv)
        if (uri == null) false
        else {
            val os = ctx.contentResolver.openOutputStream(uri)
            if (os == null) false
            else {
                try { os.use { o -> file.inputStream().use { it.copyTo(o) } } }
                catch (e: Exception) { runCatching { ctx.contentResolver.delete(uri, null, null) }; throw e }
                if (Build.VERSION.SDK_INT >= 29) {
                    cv.clear(); cv.put(MediaStore.Video.Media.IS_PENDING, 0)
                    ctx.contentResolver.update(uri, cv, null, null)
                }
                true
            }
        }
    } catch (e: Exception) { false }

    /** URI chia sẻ cho tệp (qua FileProvider; lỗi thì dùng URI file://). */
    fun uriChiaSe(file: File): Uri = try {
        // The authority must match the FileProvider declared for this package.
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.files",
            SharedCache.shareable(ctx, file))
    } catch (e: Exception) { Uri.fromFile(file) } // dự phòng (ồn vì FileUriExposure)

    private fun docCanh(): Int {
        val v = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(KEY_CANH, 720)
        // A stored value outside the allowed set falls back to 720.
        return if (v in listOf(540, 720, 1080)) v else 720
    }

    companion object {
        private const val PREF = "agsv_xuat"
        private const val KEY_DANG = "xuat-dang"
        private const val KEY_CANH = "xuat-canh"
        fun thuMuc(ctx: Context) = File(ctx.cacheDir, "agsv-xuat").apply { mkdirs() }

        /** Khởi động lượt mới: nếu lượt trước dừng giữa xuất (cờ còn đặt) →
         *  gỡ cờ và xoá tệp xuất dở trong cache. True nếu vừa dọn. */
        fun gianDoan(ctx: Context): Boolean {
            val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            if (!p.getBoolean(KEY_DANG, false)) return false
            p.edit().remove(KEY_DANG).apply()
            // This deletes every file in the export folder, not just the interrupted one.
            thuMuc(ctx).listFiles()?.forEach { it.delete() }
            return true
        }

        /** Dọn tệp xuất tạm trong cache. */
        fun don(ctx: Context) { thuMuc(ctx).listFiles()?.forEach { it.delete() } }

        val CAC_MUC = listOf(Muc("Thấp 540p", 540), Muc("Vừa 720p", 720), Muc("Cao 1080p", 1080))
    }
}
