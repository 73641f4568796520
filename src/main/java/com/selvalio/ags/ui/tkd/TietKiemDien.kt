package com.selvalio.ags.ui.tkd

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet

/**
 * TietKiemDien (object): tự giảm độ sáng màn hình sau một khoảng không chạm.
 * Quyết định do TKDLogic (thuần); side-effect (đặt/đọc sáng, hẹn Handler, lưu góc) sống ở đây.
 */
object TietKiemDien {

    // Mặc định TẮT; `ensureMigration` (theo `TKDLogic.migrationBat`) ghi cờ một lần.
    private const val PREFS        = "ags.tkd"
    const val BAT_KEY        = "ags.tkd.bat"
    const val GIAY_KEY       = "ags.tkd.giay"
    const val PHAN_TRAM_KEY  = "ags.tkd.phanTram"
    const val BAT_LAI_KEY    = "ags.tkd.batLai"
    // Cờ migration một lần (chỉ là pref, không phải cài đặt người dùng).
    const val MAC_DINH_OFF_KEY = "ags.tkd.macDinhOff.v1"
    private const val GOC_CHUA_TRA  = "ags.tkd.gocChuaTra"
    private const val DICH_CHUA_TRA = "ags.tkd.dichChuaTra"

    @Volatile private var state: TKDState = TKDState.Idle
    /**
     * If no main Handler can be made, main is null and every post or removal becomes a no-op, so
     * no timer ever fires.
     */
    private val main by lazy { try { Looper.getMainLooper()?.let { Handler(it) } } catch (e: Throwable) { null } }
    private var hen: Runnable? = null

    // Các khoá giữ sáng đang hoạt động; còn khoá nào thì không hẹn giảm sáng.
    private val giu = CopyOnWriteArraySet<UUID>()
    @Volatile private var dangCham = 0

    private var activity: Activity? = null
    @Volatile private var started = false

    @Volatile private var vuaGan: Double? = null
    @Volatile private var gocNho: Double? = null
    @Volatile private var mucKhiRa: Double? = null
    @Volatile private var dangTuDat = false
    @Volatile private var lucDatMs: Long? = null

    // Khi lớp che mắt đang phủ: huỷ hẹn; khi bỏ phủ: hẹn lại.
    @Volatile var eyeVeilPhu = false
        set(v) { field = v; if (v) huyHen() else henLai() }

    fun eyeVeilDoi(phu: Boolean) { eyeVeilPhu = phu }

    private fun prefs(ctx: Context): SharedPreferences = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Đọc thẳng prefs (không gọi `bat()`), ghi BAT_KEY + cờ khi TKDLogic yêu cầu.
    private fun ensureMigration(ctx: Context) {
        val p = prefs(ctx)
        val daCo = if (p.contains(BAT_KEY)) p.getBoolean(BAT_KEY, false) else null
        val ketQua = TKDLogic.migrationBat(daCo, p.getBoolean(MAC_DINH_OFF_KEY, false))
        if (ketQua.ghiCo) {
            p.edit()
                .putBoolean(BAT_KEY, ketQua.bat)
                .putBoolean(MAC_DINH_OFF_KEY, true)
                .apply()
        }
    }

    // Cài đặt (đọc/ghi + áp dụng ngay qua cauHinhDoi).
    fun bat(ctx: Context) : Boolean { ensureMigration(ctx); return prefs(ctx).getBoolean(BAT_KEY, false) }
    fun setBat(ctx: Context, v: Boolean) {
        // Writing the migration flag too stops a later migration from overriding an explicit
        // choice.
        prefs(ctx).edit().putBoolean(BAT_KEY, v).putBoolean(MAC_DINH_OFF_KEY, true).apply()
        cauHinhDoi()
    }
    fun giay(ctx: Context) : Int = TKDLogic.kepGiay(prefs(ctx).getInt(GIAY_KEY, TKDLogic.GIAY_MAC_DINH))
    fun setGiay(ctx: Context, v: Int) { prefs(ctx).edit().putInt(GIAY_KEY, TKDLogic.kepGiay(v)).apply(); cauHinhDoi() }
    fun phanTram(ctx: Context) : Int = TKDLogic.kepPhanTram(prefs(ctx).getInt(PHAN_TRAM_KEY, TKDLogic.PHAN_TRAM_MAC_DINH))
    fun setPhanTram(ctx: Context, v: Int) { prefs(ctx).edit().putInt(PHAN_TRAM_KEY, TKDLogic.kepPhanTram(v)).apply(); cauHinhDoi() }
    fun batLai(ctx: Context) : Int = TKDLogic.kepBatLai(prefs(ctx).getInt(BAT_LAI_KEY, 0))
    // Không gọi cauHinhDoi: chỉ ảnh hưởng lần trả sáng sau.
    fun setBatLai(ctx: Context, v: Int) { prefs(ctx).edit().putInt(BAT_LAI_KEY, TKDLogic.kepBatLai(v)).apply() }

    // Khôi phục mặc định (tắt, 10 giây, 10%, bật lại 0).
    fun resetMacDinh(ctx: Context) {
        prefs(ctx).edit()
            .putBoolean(BAT_KEY, false)
            .putBoolean(MAC_DINH_OFF_KEY, true)
            .putInt(GIAY_KEY, TKDLogic.GIAY_MAC_DINH)
            .putInt(PHAN_TRAM_KEY, TKDLogic.PHAN_TRAM_MAC_DINH)
            .putInt(BAT_LAI_KEY, 0)
            .apply()
        cauHinhDoi()
    }

    fun start(act: Activity) {
        activity = act
        // A newer Activity always replaces the stored one, even when already started; setup runs
        // only once.
        if (started) return
        started = true
        // Migration runs before restore and scheduling, so the first bat() read sees the settled
        // default.
        ensureMigration(act)   // chốt mặc định trước mọi lần đọc.
        khoiPhucSauKillNeuCan(act)
        henLai()
    }

    fun stop() {
        huyHen()
        when (val s = state) {
            is TKDState.Mo -> tra(s.goc, "stop")
            is TKDState.Idle -> traGocNeuKetMucBatLai()
            else -> {}
        }
        // Cleared only after restoring, because tra and traVeHeThong need the activity.
        activity = null; started = false
    }

    fun raNen() {
        when (val s = state) {
            is TKDState.Mo -> tra(s.goc, "bg")
            is TKDState.Idle -> traGocNeuKetMucBatLai()
            else -> {}
        }
        val act = activity
        // The level at leaving is kept only when the feature is on, so vaoNen can compare against
        // it; it is consumed once there.
        mucKhiRa = if (act != null && bat(act)) docSang(act) else null
        huyHen()
    }

    fun vaoNen() {
        activity?.let { act ->
            val m = TKDLogic.canDatLaiKhiVao(bat(act), state is TKDState.Mo, docSang(act), mucKhiRa)
            if (m != null) datSang(m)
        }
        mucKhiRa = null
        henLai()
    }

    fun cham() {
        if (state is TKDState.Mo) tra((state as TKDState.Mo).goc, "cham")
        henLai()
    }

    // Bắt đầu chạm: trả sáng + huỷ hẹn ở lần đầu; đếm lồng nhau.
    fun chamBatDau() {
        // Only the outermost touch restores and cancels the timer; nested starts only count.
        if (dangCham == 0) { if (state is TKDState.Mo) tra((state as TKDState.Mo).goc, "cham"); huyHen() }
        dangCham += 1
    }
    /**
     * The count is floored at 0, so an unmatched chamXong does no harm; the timer is rescheduled
     * only when the last touch ends.
     */
    fun chamXong() { dangCham = kotlin.math.max(0, dangCham - 1); if (dangCham == 0) henLai() }

    fun giuSang() : UUID {
        val t = UUID.randomUUID(); giu.add(t)
        if (state is TKDState.Mo) tra((state as TKDState.Mo).goc, "video giu")
        huyHen(); return t
    }
    /**
     * Only releasing the last hold reschedules the timer; removing an unknown token changes
     * nothing.
     */
    fun thaGiu(t: UUID) { giu.remove(t); if (giu.isEmpty()) henLai() }

    // Ở Idle: nếu đang ở mức "bật lại" thì trả hẳn về độ sáng hệ thống.
    private fun traGocNeuKetMucBatLai() {
        val act = activity ?: return
        if (state !is TKDState.Idle) return
        TKDLogic.gocCanTra(docSang(act), vuaGan, gocNho, batLai(act))?.let { g ->
            traVeHeThong(g); gocNho = g
        }
    }

    fun cauHinhDoi() {
        val act = activity ?: return
        if (!bat(act)) {
            when (val s = state) {
                is TKDState.Mo -> tra(s.goc, "tat")
                is TKDState.Idle -> traGocNeuKetMucBatLai()
                else -> {}
            }
            // Returning before henLai leaves no timer while the feature is off.
            huyHen(); return
        }
        // Đang Mở + đổi % → áp lại ngay.
        val s = state
        if (s is TKDState.Mo) {
            TKDLogic.mucMo(s.goc, phanTram(act))?.let { dich ->
                datSang(dich)
                // State and the saved pair follow the new target, so a restore after a kill uses
                // the current level.
                state = TKDState.Mo(s.goc, dich)
                luuChuaTra(act, s.goc, dich)
            } ?: tra(s.goc, "cfg")   // không có mức mờ → trả về gốc
        }
        henLai()
    }

    fun moNgayDebug() {
        toiGioMo()
    }

    fun traNgayDebug() {
        val s = state
        if (s is TKDState.Mo) tra(s.goc, "cham")
    }

    // Hẹn.
    private fun henLai() {
        huyHen()
        val act = activity ?: return
        if (!bat(act) || giu.isNotEmpty() || eyeVeilPhu || dangCham > 0) return
        // No timer while dimmed; the next dim needs a return to Idle first.
        if (state is TKDState.Mo) return
        val x = giay(act)
        // Seconds become milliseconds: 10 gives 10000 ms.
        hen = Runnable { toiGioMo() }.also { main?.postDelayed(it, x * 1000L) }
    }
    private fun huyHen() { hen?.let { main?.removeCallbacks(it) }; hen = null }

    private fun toiGioMo() {
        val act = activity ?: return
        if (!bat(act) || giu.isNotEmpty() || eyeVeilPhu || dangCham > 0) return
        if (state is TKDState.Mo) return
        // The base is remembered in gocNho for later restores.
        val goc = TKDLogic.gocKhiMo(docSang(act), vuaGan, gocNho); gocNho = goc
        TKDLogic.mucMo(goc, phanTram(act))?.let { dich ->
            datSang(dich); state = TKDState.Mo(goc, dich)
            luuChuaTra(act, goc, dich)
        }
    }

    private fun tra(goc: Double, lyDo: String) {
        // Do chạm và "Bật lại sau" khác 0 → đặt mức bật lại thay vì trả hẳn về hệ thống.
        val act = activity
        val bl = act?.let { batLai(it) } ?: 0
        // Only the "cham" reason with a nonzero clamped batLai sets the re-light level. Every
        // other reason (bg, stop, tat, cfg, video giu) clears the override back to the system
        // brightness.
        if (lyDo == "cham" && TKDLogic.kepBatLai(bl) != 0) datSang(TKDLogic.mucBatLai(goc, bl))
        else traVeHeThong(goc)
        state = TKDState.Idle
        act?.let { xoaChuaTra(it) }   // trả xong → xoá bản lưu
    }

    private fun traVeHeThong(gocGoc: Double) {
        val act = activity ?: return
        dangTuDat = true; vuaGan = gocGoc; lucDatMs = System.currentTimeMillis()
        act.runOnUiThread {
            val lp = act.window.attributes; lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            act.window.attributes = lp
            // The flag is cleared in a later main-loop message, after the attribute write has been
            // applied, not right after it is queued.
            main?.post { dangTuDat = false }
        }
    }

    private fun datSang(v: Double) {
        val act = activity ?: return
        dangTuDat = true; vuaGan = v; lucDatMs = System.currentTimeMillis()
        act.runOnUiThread {
            val lp = act.window.attributes; lp.screenBrightness = v.toFloat().coerceIn(0f, 1f)
            act.window.attributes = lp
            // Same as in traVeHeThong: the flag stays set until after the new attributes are
            // applied.
            main?.post { dangTuDat = false }
        }
    }

    fun docSang(act: Activity) : Double {
        val ov = act.window.attributes.screenBrightness
        // An override in 0..1 is read as is; BRIGHTNESS_OVERRIDE_NONE (negative) falls through to
        // the system setting, scaled from 0..255, so 128 gives about 0.502. If that read fails,
        // 0.5 is used.
        if (ov in 0f..1f) return ov.toDouble()
        return try {
            val raw = Settings.System.getInt(act.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS)
            raw / 255.0
        } catch (_: Exception) { 0.5 }
    }

    // Người dùng tự đổi sáng khi đang Mở → về Idle, không trả sáng, hẹn lại.
    fun sangDoi(hienTai: Double) {
        // Brightness changes made while our own write is pending are ignored, so they are not
        // mistaken for the user adjusting brightness.
        if (dangTuDat) return
        val s = state
        if (s !is TKDState.Mo) return
        if (TKDLogic.nguoiChinh(true, hienTai, s.daDat, s.goc, vuaGan, lucDatMs)) {
            state = TKDState.Idle
            activity?.let { xoaChuaTra(it) }
            henLai()
        }
    }

    // Lưu góc/đích khi đang Mở để khôi phục nếu tiến trình bị kill.
    private fun luuChuaTra(ctx: Context, goc: Double, dich: Double) {
        prefs(ctx).edit().putFloat(GOC_CHUA_TRA, goc.toFloat()).putFloat(DICH_CHUA_TRA, dich.toFloat()).apply()
    }
    private fun xoaChuaTra(ctx: Context) {
        prefs(ctx).edit().remove(GOC_CHUA_TRA).remove(DICH_CHUA_TRA).apply()
    }
    private fun khoiPhucSauKillNeuCan(act: Activity) {
        val p = prefs(act)
        // contains() separates an absent key from a stored 0f.
        val goc = p.getFloat(GOC_CHUA_TRA, 0f).takeIf { p.contains(GOC_CHUA_TRA) }?.toDouble()
        val dich = p.getFloat(DICH_CHUA_TRA, 0f).takeIf { p.contains(DICH_CHUA_TRA) }?.toDouble()
        val hien = docSang(act)
        TKDLogic.killResume(goc, dich, hien)?.let { traVeHeThong(it) }   // trả sáng ngay, không hẹn
        // The saved pair is cleared and state reset whether or not killResume returned a level.
        xoaChuaTra(act); state = TKDState.Idle   // bắt đầu sạch
    }

    // Dùng cho kiểm thử.
    fun stateForTest() : TKDState = state
    fun soGiuSangForTest() : Int = giu.size
    fun resetForTest() {
        huyHen()
        giu.clear(); dangCham = 0; state = TKDState.Idle; started = false; activity = null
        vuaGan = null; gocNho = null; mucKhiRa = null; eyeVeilPhu = false
    }
}

/**
 * Giữ sáng suốt thời gian Composable còn trong cây; huỷ khoá khi rời khỏi.
 */
@Composable
fun TkdGiuSangEffect() {
    // The Unit key takes one hold when entering composition and releases it on leaving.
    DisposableEffect(Unit) {
        val t = TietKiemDien.giuSang()
        onDispose { TietKiemDien.thaGiu(t) }
    }
}
