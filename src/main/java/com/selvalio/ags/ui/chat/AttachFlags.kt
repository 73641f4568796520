package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.net.HostClient
import org.json.JSONObject

/**
 * Cờ đọc-hình (HD / đọc rẻ): nguồn ở HOST, cache trong SharedPreferences.
 */
object AttachFlags {
    private const val PREF = "ags.attach"
    private const val K_HD = "ags.attach.hd"
    private const val K_READ_CHEAP = "ags.attach.readCheap"

    /** Host cũ (docHinhGet trả 404). */
    @Volatile var hostCu: Boolean = false

    const val TOAST_MANG_MAT = "Mất mạng, chưa lưu được"
    const val TOAST_CU = "Máy tính chưa có bản đọc hình — cập nhật AGS trên máy tính"

    /** Cờ host trả về. */
    data class Co(val hd: Boolean, val doc: Boolean, val chuaCo: Boolean, val nguon: String)

    /** Kết cục gọi docHinhGet. */
    sealed class GetOutcome {
        data class Body(val text: String) : GetOutcome()
        object NotFound : GetOutcome() // 404 = máy tính cũ
        object Failed : GetOutcome()   // lỗi mạng / lỗi khác → Offline
    }
    sealed class Ket {
        data class Ok(val co: Co) : Ket()
        object Cu : Ket()
        object Offline : Ket()
    }
    /** Kế hoạch từ GET: [ket] trả cho UI; [writeBack] = cờ host cần ghi về cache;
     *  [seed] = host chưa có cờ → đẩy giá trị cache lên host. */
    data class Plan(val ket: Ket, val writeBack: Co? = null, val seed: Pair<Boolean, Boolean>? = null)

    /** JSON docHinhGet → [Co]; JSON hỏng → null. */
    fun parseCo(text: String): Co? = runCatching {
        val o = JSONObject(text)
        Co(
            o.optBoolean("hd", false),
            o.optBoolean("doc", false),
            o.optBoolean("chua_co", false),
            o.optString("nguon", "")
        )
    }.getOrNull()

    /** Giá trị đẩy lên host khi host chưa có cờ; HD chưa biết thì mặc định bật. */
    fun seed(prefHd: Boolean?, prefDoc: Boolean): Pair<Boolean, Boolean> = (prefHd ?: true) to prefDoc

    /** Tầng thuần: kết quả GET + cache → [Plan]. */
    fun plan(g: GetOutcome, prefHd: Boolean?, prefDoc: Boolean): Plan = when (g) {
        is GetOutcome.NotFound -> Plan(Ket.Cu)
        is GetOutcome.Failed -> Plan(Ket.Offline)
        is GetOutcome.Body -> {
            // Malformed JSON counts as Offline, not as an old host.
            val c = parseCo(g.text) ?: return Plan(Ket.Offline)
            // Only a "cloud" source touches the cache. With chua_co the cached values are pushed
            // up; otherwise the host's flags are written back.
            if (c.nguon == "cloud") {
                if (c.chuaCo) Plan(Ket.Ok(c), null, seed(prefHd, prefDoc)) else Plan(Ket.Ok(c), c)
            } else Plan(Ket.Ok(c))
        }
    }

    /** Nhãn cờ; không cờ nào bật → null. */
    fun badge(hd: Boolean, doc: Boolean): String? = when {
        // With HD off, doc alone gives "AI"; with both off there is no badge.
        !hd -> if (doc) "AI" else null
        doc -> "HD+AI"
        else -> "HD"
    }

    /** 404 hoặc 1404 = host cũ. */
    fun la404(code: Int): Boolean = code == 404 || code == 1404

    /**
     * Null when the key was never written, so seed can default HD to true.
     */
    fun prefHd(ctx: Context): Boolean? =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .let { if (it.contains(K_HD)) it.getBoolean(K_HD, true) else null }

    fun prefDoc(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(K_READ_CHEAP, false)

    private fun ghiBanVe(ctx: Context, c: Co) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putBoolean(K_HD, c.hd).putBoolean(K_READ_CHEAP, c.doc).apply()
    }

    /** Đồng bộ cờ với host: host cũ → [Ket.Cu], lỗi → [Ket.Offline]. */
    fun dongBo(ctx: Context, client: HostClient): Ket =
        plan(get(client), prefHd(ctx), prefDoc(ctx)).also { p ->
            hostCu = p.ket is Ket.Cu
            p.writeBack?.let { ghiBanVe(ctx, it) }
            // A failed seed is ignored, so the result stays Ok and the cache keeps its values.
            p.seed?.let { (hd, doc) -> luu(ctx, client, hd, doc) ?: Unit }
        }.ket

    private fun get(client: HostClient): GetOutcome = try {
        GetOutcome.Body(client.docHinhGet())
    } catch (e: HostClient.HostException) {
        // Only 404 or 1404 mean an old host; every other error is Offline.
        if (la404(e.code)) GetOutcome.NotFound else GetOutcome.Failed
    } catch (e: Exception) {
        GetOutcome.Failed
    }

    /** docHinhPost rồi ghi bản host trả về vào cache. Lỗi → null. */
    fun luu(ctx: Context, client: HostClient, hd: Boolean? = null, doc: Boolean? = null): Co? {
        val o = org.json.JSONObject()
        hd?.let { o.put("hd", it) }
        doc?.let { o.put("doc", it) }
        // A failed POST or a malformed reply returns null and leaves the cache unchanged.
        val c = runCatching { parseCo(client.docHinhPost(o.toString())) }.getOrNull()
            ?: return null
        ghiBanVe(ctx, c)
        return c
    }

    /** Đổi cờ từ công tắc; [hd]/[doc] null giữ nguyên. Trả toast cần hiện, hoặc null. */
    fun gat(ctx: Context, client: HostClient, hd: Boolean? = null, doc: Boolean? = null): String? {
        // Sync first so hostCu and the cache match the host before the change is posted.
        val plan = dongBo(ctx, client)
        if (plan is Ket.Cu) {
            // An old host cannot store flags, so HD is kept only in the cache. A doc change cannot
            // take effect and returns TOAST_CU.
            hd?.let { ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(K_HD, it).apply() }
            return if (doc == null) null else TOAST_CU
        }
        luu(ctx, client, hd, doc) ?: return TOAST_MANG_MAT
        return null
    }
}
