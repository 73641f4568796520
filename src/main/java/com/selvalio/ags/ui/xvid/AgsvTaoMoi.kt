package com.selvalio.ags.ui.xvid

import java.text.BreakIterator
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Khoi tao du an moi: PID, ten mac dinh, chuan hoa ten va than du an rong.
 */
object AgsvTaoMoi {

    /** Ten toi da (so cum ky tu - BreakIterator nen an tieng Viet/emoji dung). */
    const val TEN_TOI_DA = 200

    /** Gia tri "chuyen" mac dinh cua du an moi. */
    const val CHUYEN_BAT = 0.5

    /** Random 32 hex lowercase. */
    fun pidMoi(): String = UUID.randomUUID().toString().replace("-", "").lowercase(Locale.ROOT)

    /** PID hop le: 8..64 ky tu [A-Za-z0-9_-]. */
    fun pidHopLe(p: String): Boolean =
        p.length in 8..64 && p.all {
            // Only ASCII letters, digits, '_' and '-' pass; accented or other non-ASCII letters
            // make the PID invalid.
            it in '0'..'9' || it in 'A'..'Z' || it in 'a'..'z' || it == '_' || it == '-'
        }

    /** Ten mac dinh khi bo trong: "Video moi dd/MM HH:mm" (theo gio may). */
    fun tenMacDinh(now: Instant = Instant.now(), tz: ZoneId = ZoneId.systemDefault()): String =
        "Video mới " +
            DateTimeFormatter.ofPattern("dd/MM HH:mm", Locale.US).format(now.atZone(tz))

    /**
     * Cat ten theo CUM KY TU (BreakIterator cat grapheme - emoji nhieu unit java
     * khong bi cat doi). Bo khoang trang 2 dau.
     */
    fun chuanTen(s: String, now: Instant = Instant.now(), tz: ZoneId = ZoneId.systemDefault()): String {
        val t = s.trim()
        // Blank or whitespace-only input gets the timestamped default name instead of an empty
        // name.
        if (t.isEmpty()) return tenMacDinh(now, tz)
        val bi = BreakIterator.getCharacterInstance(Locale.ROOT)
        bi.setText(t)
        var cuoi = 0
        // Each step advances one grapheme cluster, so a multi-unit emoji or a letter with
        // combining marks is never split.
        repeat(TEN_TOI_DA) {
            val e = bi.following(cuoi)
            // Fewer than TEN_TOI_DA clusters: the whole trimmed text is kept.
            if (e == BreakIterator.DONE) return t
            cuoi = e
        }
        // For example, 250 clusters keeps the first 200. Whitespace exposed by the cut is not
        // trimmed again.
        return if (cuoi < t.length) t.substring(0, cuoi) else t
    }

    /** Du an rong v2: khung 720x1280 + 1 clip rong 5s. */
    fun duAnRong(ten: String, now: Instant = Instant.now(), tz: ZoneId = ZoneId.systemDefault()): JSONObject =
        JSONObject()
            .put("v", 2)
            .put("ten", chuanTen(ten, now, tz))
            .put("khung", JSONArray(listOf(720, 1280)))
            .put("chuyen", CHUYEN_BAT)
            .put("clip", JSONArray().put(JSONObject().put("dai", 5.0).put("items", JSONArray())))
            .put("items", JSONArray())

    /** Than gui len gom du an rong, manifest rong va thiet bi. */
    fun thanPut(
        ten: String, device: String,
        now: Instant = Instant.now(), tz: ZoneId = ZoneId.systemDefault(),
    ): JSONObject = JSONObject()
        .put("du_an", duAnRong(ten, now, tz))
        .put("manifest", JSONArray())
        .put("device", device)

    /** Chi bat chuyen khi kieu khac rong/"none" va x chua duong. */
    fun canBatChuyen(kieu: String, x: Double): Boolean {
        val k = kieu.trim()
        // !(x > 0.0) is also true for NaN, so NaN counts as "not yet positive".
        return k.isNotEmpty() && k != "none" && !(x > 0.0)
    }
}
