/*
 * Records drafts typed in the chat composer for each (dev, conv) pair so unsent messages can be
 * recovered, with a SQLite store and an in-memory store behind the same SosStore calls. Callers
 * pass each draft to nhap, call chot when the message is sent, and call dongBoDo or dongTatCa to
 * close open messages. ds and nhapCua read messages and their drafts back, newest first. Both
 * stores reuse the newest open row for a pair before creating one, and every public method is
 * @Synchronized on the store. SosCompose holds a process-wide volatile flag.
 */
package com.selvalio.ags.ui.chat

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** IME đang ghép chữ trong ô soạn: nháp chưa thật thì SOS chưa ghi. */
object SosCompose {
    @JvmField @Volatile var isComposing = false
    fun isComposing(): Boolean = isComposing
}

/**
 * Sổ SOS trên SQLite: mỗi tin (dev, conv) mở tới khi CHỐT (gửi) hoặc đóng bỏ dở; các nháp của tin
 * cách nhau dưới [SosDB.TRUNG_GIAY] giây thì gộp vào nháp cuối.
 */
class AndroidSosSQLiteStore(ctx: Context) : SosStore {
    /**
     * The database opens in the constructor. tin has one row per message with its latest text, mo
     * (1 while open) and a cached draft count n_nhap; nhap has drafts indexed by (tin_id, luc).
     */
    private val db: SQLiteDatabase = object : SQLiteOpenHelper(ctx, "ags_sos.db", null, 1) {
        override fun onCreate(d: SQLiteDatabase) {
            d.execSQL("CREATE TABLE tin (id INTEGER PRIMARY KEY AUTOINCREMENT, dev TEXT NOT NULL, conv TEXT NOT NULL, chot REAL NOT NULL DEFAULT 0, mo INTEGER NOT NULL DEFAULT 1, text TEXT NOT NULL DEFAULT '', n_nhap INTEGER NOT NULL DEFAULT 0)")
            d.execSQL("CREATE TABLE nhap (id INTEGER PRIMARY KEY AUTOINCREMENT, tin_id INTEGER NOT NULL, luc REAL NOT NULL, text TEXT NOT NULL)")
            d.execSQL("CREATE INDEX nhap_tin ON nhap(tin_id, luc)")
        }
        override fun onUpgrade(d: SQLiteDatabase, old: Int, new: Int) {}
    }.writableDatabase

    /**
     * Newest open row for the pair by highest id, or null when none is open.
     */
    private fun tinMo(dev: String, conv: String): Long? =
        db.rawQuery("SELECT id FROM tin WHERE dev = ? AND conv = ? AND mo = 1 ORDER BY id DESC LIMIT 1", arrayOf(dev, conv))
            .use { if (it.moveToFirst()) it.getLong(0) else null }

    private fun tinMoHoacMoi(dev: String, conv: String): Long = tinMo(dev, conv)
        ?: db.insert("tin", null, ContentValues().apply { put("dev", dev); put("conv", conv) })

    /**
     * A draft less than TRUNG_GIAY seconds after the message's newest draft overwrites that
     * draft's time and text. Because the time moves forward too, steady typing with every gap
     * under the limit keeps folding into one row.
     */
    @Synchronized override fun nhap(dev: String, conv: String, text: String, nowMs: Double) {
        val tin = tinMoHoacMoi(dev, conv)
        val cuoi = db.rawQuery("SELECT id, luc FROM nhap WHERE tin_id = ? ORDER BY luc DESC, id DESC LIMIT 1", arrayOf(tin.toString()))
            .use { if (it.moveToFirst()) it.getLong(0) to it.getDouble(1) else null }
        val v = ContentValues().apply { put("luc", nowMs); put("text", text) }
        if (cuoi != null && nowMs - cuoi.second < SosDB.TRUNG_GIAY * 1000) db.update("nhap", v, "id = ?", arrayOf(cuoi.first.toString()))
        else db.insert("nhap", null, v.apply { put("tin_id", tin) })
        // Each message keeps its newest drafts, and the whole book its newest MAX_NHAP.
        db.execSQL("DELETE FROM nhap WHERE tin_id = ? AND id NOT IN (SELECT id FROM nhap WHERE tin_id = ? ORDER BY luc DESC, id DESC LIMIT ?)",
            arrayOf<Any>(tin, tin, SosDB.MAX_NHAP_MOI_TIN))
        // This global trim can remove other messages' drafts, so the next statement recounts
        // n_nhap for every row that had any; rows already at 0 cannot lose drafts.
        db.execSQL("DELETE FROM nhap WHERE id NOT IN (SELECT id FROM nhap ORDER BY luc DESC, id DESC LIMIT ?)", arrayOf<Any>(SosDB.MAX_NHAP))
        db.execSQL("UPDATE tin SET n_nhap = (SELECT COUNT(*) FROM nhap WHERE nhap.tin_id = tin.id) WHERE n_nhap > 0")
        // Runs last, so the current message gets its text and a count taken after both trims, even
        // if its n_nhap was still 0.
        db.execSQL("UPDATE tin SET text = ?, n_nhap = (SELECT COUNT(*) FROM nhap WHERE tin_id = ?) WHERE id = ?", arrayOf<Any>(text, tin, tin))
    }

    /**
     * Closes the open message with the sent text and time. With no open message, a new row is
     * created and closed at once, with no drafts.
     */
    @Synchronized override fun chot(dev: String, conv: String, text: String, nowMs: Double) {
        val tin = tinMoHoacMoi(dev, conv)
        db.update("tin", ContentValues().apply { put("text", text); put("chot", nowMs); put("mo", 0) }, "id = ?", arrayOf(tin.toString()))
    }

    @Synchronized override fun dongBoDo(dev: String, conv: String, nowMs: Double) {
        val tin = tinMo(dev, conv) ?: return
        dong(tin, nowMs)
    }

    @Synchronized override fun dongTatCa(nowMs: Double) {
        // Ids are collected first so the cursor is closed before dong updates or deletes rows.
        db.rawQuery("SELECT id FROM tin WHERE mo = 1", null).use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList() }
            .forEach { dong(it, nowMs) }
    }

    /** Tin bỏ dở có nháp thì đóng lại thành bản cứu; không nháp thì bỏ. */
    private fun dong(tin: Long, nowMs: Double) {
        // Reads the cached n_nhap instead of counting nhap rows; a missing row yields 0, and the
        // delete then matches nothing.
        val n = db.rawQuery("SELECT n_nhap FROM tin WHERE id = ?", arrayOf(tin.toString())).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        if (n == 0) db.delete("tin", "id = ?", arrayOf(tin.toString()))
        else db.update("tin", ContentValues().apply { put("chot", nowMs); put("mo", 0) }, "id = ?", arrayOf(tin.toString()))
    }

    /**
     * Pages messages newest id first with LIMIT and OFFSET, matching text through SosDB.escapeLike
     * with backslash as the LIKE escape.
     */
    @Synchronized override fun ds(offset: Int, limit: Int, filter: String): List<SosDB.Tin> =
        db.rawQuery("SELECT id, dev, conv, chot, text, n_nhap FROM tin WHERE text LIKE ? ESCAPE '\\' ORDER BY id DESC LIMIT ? OFFSET ?",
            arrayOf(SosDB.escapeLike(filter), limit.toString(), offset.toString())).use { c ->
            generateSequence { if (c.moveToNext()) SosDB.Tin(c.getLong(0), c.getString(1), c.getString(2), c.getDouble(3), c.getString(4), c.getInt(5)) else null }.toList()
        }

    @Synchronized override fun nhapCua(tinId: Long): List<SosDB.Nhap> =
        db.rawQuery("SELECT luc, text FROM nhap WHERE tin_id = ? ORDER BY luc DESC, id DESC", arrayOf(tinId.toString())).use { c ->
            generateSequence { if (c.moveToNext()) SosDB.Nhap(c.getDouble(0), c.getString(1)) else null }.toList()
        }
}

/** Sổ SOS trong bộ nhớ, cùng luật với [AndroidSosSQLiteStore]. */
class InMemorySosStore : SosStore {
    /**
     * Mirrors a tin row; the draft count is taken from nhap.size instead of being stored.
     */
    private class Tin(val id: Long, val dev: String, val conv: String) {
        var chot = 0.0; var mo = true; var text = ""
        val nhap = mutableListOf<SosDB.Nhap>()
    }
    /**
     * Kept in creation order, so ids ascend and lastOrNull finds the highest-id match, as ORDER BY
     * id DESC does in SQL.
     */
    private val tins = mutableListOf<Tin>()
    private var nextId = 1L

    private fun tinMo(dev: String, conv: String) = tins.lastOrNull { it.mo && it.dev == dev && it.conv == conv }
    private fun tinMoHoacMoi(dev: String, conv: String) = tinMo(dev, conv) ?: Tin(nextId++, dev, conv).also { tins += it }

    @Synchronized override fun nhap(dev: String, conv: String, text: String, nowMs: Double) {
        val t = tinMoHoacMoi(dev, conv)
        val cuoi = t.nhap.lastOrNull()
        // Compares against the last appended draft and replaces it in place, so the newest draft
        // stays last.
        if (cuoi != null && nowMs - cuoi.luc < SosDB.TRUNG_GIAY * 1000) t.nhap[t.nhap.lastIndex] = SosDB.Nhap(nowMs, text)
        else t.nhap += SosDB.Nhap(nowMs, text)
        // Drops drafts from the front until at most MAX_NHAP_MOI_TIN remain.
        while (t.nhap.size > SosDB.MAX_NHAP_MOI_TIN) t.nhap.removeAt(0)
        t.text = text
    }

    @Synchronized override fun chot(dev: String, conv: String, text: String, nowMs: Double) {
        tinMoHoacMoi(dev, conv).apply { this.text = text; chot = nowMs; mo = false }
    }

    @Synchronized override fun dongBoDo(dev: String, conv: String, nowMs: Double) { tinMo(dev, conv)?.let { dong(it, nowMs) } }

    @Synchronized override fun dongTatCa(nowMs: Double) { tins.filter { it.mo }.forEach { dong(it, nowMs) } }

    private fun dong(t: Tin, nowMs: Double) {
        if (t.nhap.isEmpty()) tins.remove(t) else { t.chot = nowMs; t.mo = false }
    }

    /**
     * asReversed yields newest first without copying; the filter is a case-insensitive substring
     * match applied before paging.
     */
    @Synchronized override fun ds(offset: Int, limit: Int, filter: String): List<SosDB.Tin> =
        tins.asReversed().filter { it.text.contains(filter, ignoreCase = true) }.drop(offset).take(limit)
            .map { SosDB.Tin(it.id, it.dev, it.conv, it.chot, it.text, it.nhap.size) }

    /**
     * toList copies the reversed view, so the returned list does not change when drafts are added
     * later.
     */
    @Synchronized override fun nhapCua(tinId: Long): List<SosDB.Nhap> = tins.firstOrNull { it.id == tinId }?.nhap?.asReversed()?.toList().orEmpty()
}
