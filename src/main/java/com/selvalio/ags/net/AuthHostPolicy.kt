package com.selvalio.ags.net

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.net.URI
import java.util.Locale

/** Chỉ gắn AGS token/DeviceId cho host thuộc kênh AGS tin cậy. Quy tắc:
 *  - LAN private (RFC1918, loopback, CGNAT) → cho.
 *  - Host AGS/MagicDNS (.ts.net, .local) → cho.
 *  - Host trùng server hoặc cùng registrable domain (theo Public Suffix List) với server.
 *  - Còn lại DENY. */
object AuthHostPolicy {

    private fun isPrivate(host: String): Boolean {
        val h = host
        if (h == "localhost" || h == "127.0.0.1" || h == "::1") return true
        val p = h.split('.')
        if (p.size != 4) return false
        val o = p.map { it.toIntOrNull() ?: return false }
        if (o.any { it !in 0..255 }) return false
        // RFC1918 đầy đủ
        if (o[0] == 10) return true
        if (o[0] == 172 && o[1] in 16..31) return true
        if (o[0] == 192 && o[1] == 168) return true
        if (o[0] == 127) return true
        // Tailscale CGNAT
        if (o[0] == 100 && o[1] in 64..127) return true
        return false
    }

    /** Registrable domain theo Public Suffix List (okhttp); null nếu host là một public suffix. */
    private fun registrable(host: String): String? {
        val l = host.split('.')
        if (l.size < 2) return null
        if (l.all { it.toIntOrNull() != null }) return null // IP literal
        return "http://$host/".toHttpUrlOrNull()?.topPrivateDomain()
    }

    fun isAgsOrMagicDns(host: String): Boolean {
        val h = host.lowercase(Locale.ROOT).trim()
        return h == "" || hasSuffix(h, "") || h.endsWith(".ts.net") || h.endsWith(".local")
    }

    private fun hasSuffix(host: String, suffix: String): Boolean =
        suffix.isNotEmpty() && host.endsWith(suffix)

    fun allows(host: String?, serverHost: String?): Boolean {
        val h = host?.lowercase()?.trim().orEmpty()
        if (h.isEmpty()) return false
        if (isPrivate(h)) return true
        if (isAgsOrMagicDns(h)) return true
        val s = serverHost?.lowercase()?.trim().orEmpty()
        if (s.isEmpty()) return false
        if (h == s) return true
        val reg = registrable(s) ?: return false
        return h == reg || h.endsWith(".$reg")
    }

    fun hostOf(url: String): String? = try { URI(url).host } catch (_: Throwable) { null }

    fun allowsUrl(url: String, serverUrl: String): Boolean =
        allows(hostOf(url), hostOf(serverUrl))

    /** Dòng ALLOW/DENY phục vụ debug-lab. */
    fun labRow(host: String, serverHost: String = "ags.example"): String {
        val ok = allows(host, serverHost)
        return "${if (ok) "✅ ALLOW" else "❌ DENY"}  $host"
    }
}
