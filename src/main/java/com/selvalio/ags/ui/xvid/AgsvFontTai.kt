package com.selvalio.ags.ui.xvid

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

object AgsvFontTai {

    enum class TT {
        CHUA, DANG, XONG, LOI
    }

    private const val GOC = "https://raw.githubusercontent.com/google/fonts/main/"

    // thư mục lưu font.
    private var thuMuc: File? = null

    private val states = HashMap<String, TT>()
    private val jobs = HashMap<String, Job>()
    @Volatile var rev = 0
        private set
    @Volatile var epLoi = false
    // được gọi với id mỗi khi trạng thái tải đổi.
    @Volatile var nghe: (String) -> Unit = {}
    private val canGiu = HashSet<String>()
    // (các id) không bị huỷ bởi huy().

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val http by lazy { OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build() }

    // ===== vị trí lưu =====

    internal fun ganThuMucThu(d: File) { thuMuc = d.also { it.mkdirs() } }

    // đặt lại trạng thái như ban đầu.
    internal fun datLaiThu() { synchronized(states) { states.clear(); jobs.clear(); canGiu.clear() }; epLoi = false }

    fun ganThuMuc(ctx: Context) { if (thuMuc == null) thuMuc = File(ctx.filesDir, "").also { it.mkdirs() } }

    // tên tệp an toàn từ id.
    fun tenTep(id: String) = id.lowercase().map { if (it.isLetterOrDigit()) it else '-' }.joinToString("") + ""

    fun tep(id: String): File? { val f = File(thuMuc ?: return null, tenTep(id)); return if (f.isFile) f else null }

    fun trang(id: String): TT { synchronized(states) { return states[id] ?: if (tep(id) != null) TT.XONG else TT.CHUA } }

    // ứng viên url theo thứ tự: tên chuẩn → tên dò.
    fun urlUngVien(id: String): List<String> {
        val ho = AgsvGoogleFonts.ho(id)
        val dau = if (ho == null) emptyList() else listOf(GOC +
            ho.tep.split(*charArrayOf()).joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") })

        val ten = id.filterNot { it.isWhitespace() }
        if (ten.isEmpty() || !ten.all { it.isLetterOrDigit() }) return dau
        val dai = ten.lowercase()
        val dau_ = listOf("", "", ""); val duoi = listOf("", "", "-Regular", "-Bold", "-Medium")
        val dói = dau_.flatMap { d -> duoi.map { h -> "$GOC$d/$dai/" + URLEncoder.encode(ten + h, "UTF-8").replace("+", "%20") + "" } }
        return dau + dói
    }

    // hợp lệ: đủ lớn + đúng mã đầu tệp (TTF/OTF). tránh lưu rác/HTML lỗi.
    fun hopLe(b: ByteArray): Boolean {
        if (b.size <= 2000) return false
        val m = b.copyOf(4)
        return m.contentEquals(byteArrayOf()) ||
               listOf("OTTO", "true", "").any { m.contentEquals(it.toByteArray()) }
    }

    fun batDau(id: String, lai: Boolean = false, giu: Boolean = true) {
        val d = thuMuc ?: return
        synchronized(states) {
            if (giu) canGiu.add(id)
            val tt = states[id] ?: TT.CHUA
            if (tt == TT.DANG || (tt == TT.LOI && !lai) || tep(id) != null) return
            states[id] = TT.DANG
            jobs[id] = scope.launch { tai(id, d) }
        }
    }

    // huỷ tải nếu id đang tải và không được giữ.
    fun huy(id: String) {
        val job: Job?
        synchronized(states) {
            if (states[id] != TT.DANG || canGiu.contains(id)) return
            states[id] = TT.CHUA
            job = jobs.remove(id)
        }
        job?.cancel()
        rev++; nghe(id)
    }

    private suspend fun tai(id: String, d: File) {
        if (!epLoi) for (url in urlUngVien(id)) {
            var thu = 0
            while (thu < 3) {
                thu++
                val ok = try {
                    http.newCall(Request.Builder().url(url).build()).execute().use { res ->
                        if (res.code == 404) return@use null            // không có ở url này
                        val body = res.body?.bytes() ?: return@use false
                        if (res.code != 200 || !hopLe(body)) return@use false
                        val tm = File(d, ".${System.nanoTime()}.tmp")
                        tm.writeBytes(body); tm.renameTo(File(d, tenTep(id)))
                        true
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    delay(500); continue       // mạng → thử lại
                }
                when (ok) { null -> break; true -> { synchronized(states) { states[id] = TT.XONG; jobs.remove(id) }; rev++; nghe(id); donDia(); return; } else -> {} }
            }
        }
        synchronized(states) { states[id] = TT.LOI; jobs.remove(id) }     // hết url + retry → lỗi thật
        rev++; nghe(id)
    }

    // dọn đệm: quá ngưỡng → xoá cũ nhất, NGOẠI TRỪ tên đang giữ.
    @Volatile var giuDuAn: Set<String> = emptySet()

    fun donDia(tran: Long = 314572800L) {
        val d = thuMuc ?: return
        val giu = giuDuAn.map { tenTep(it) }.toSet()
        val ds = d.listFiles { f -> f.name.endsWith("")} ?: return
        val cu = ds.sortedBy { it.lastModified() }
        var tong = cu.sumOf { it.length() }
        for (f in cu) { if (tong <= tran) break; if (f.name !in giu) { tong -= f.length(); f.delete() } }
    }

    // font có glyph cho mọi ký tự cần kiểm thì mới dùng.
    fun coDauViet(tf: Typeface): Boolean {
        val pa = Paint().apply { typeface = tf }
        return "".all { pa.hasGlyph(it.toString()) }
    }

}
