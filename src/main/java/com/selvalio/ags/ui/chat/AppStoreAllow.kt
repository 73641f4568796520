/*
 * Decides whether a WebView request may proceed, based on its URL path and HTTP method.
 * pathFromUrl cuts a full URL down to a path, canonicalize decodes and vets that path, and allowed
 * matches the result against fixed prefixes and the addon ids. Two @Volatile fields,
 * homeShellAllowed and appIDs, are shared mutable state, so their current values decide the
 * outcome of each check. sameHost separately compares the host of a URL with the host of the base
 * URL.
 */
package com.selvalio.ags.ui.chat

import java.net.URI
import java.net.URLDecoder

/** Decides which WebView paths are allowed; paths are canonicalized without host or query. */
object AppStoreAllow {
    /** Enables the home-menu shell paths. */
    @Volatile
    var homeShellAllowed: Boolean = false
    /**
     * Ids in this set are refused by appID even when they also appear in appIDs.
     */
    val nativeApps = setOf("gominal")

    /** Addon IDs accepted in app, addon and plugin URLs. */
    @Volatile
    var appIDs: Set<String> = emptySet()

    /**
     * One leading letter or digit, then up to 63 letters, digits, dots, underscores or hyphens, so
     * ids are 1 to 64 characters long.
     */
    private val idRe = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,63}")
    /**
     * Percent signs, spaces and other punctuation are absent, so a sequence that is still encoded,
     * or a '+' that decoding turned into a space, fails canonicalize.
     */
    private val okChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-._~/".toSet()

    fun validAppID(id: String): Boolean = idRe.matches(id)

    /**
     * Drops empty and "." segments and pops one segment for each "..", ignoring a ".." at the
     * root, e.g. "/a/./b/../c//" gives "a/c".
     */
    fun normalizePath(raw: String): String {
        var s = raw.trim()
        while (s.startsWith("/")) s = s.drop(1)
        val out = mutableListOf<String>()
        for (p in s.split('/')) {
            when {
                p.isEmpty() || p == "." -> Unit
                p == ".." -> if (out.isNotEmpty()) out.removeAt(out.lastIndex)
                else -> out.add(p)
            }
        }
        return out.joinToString("/")
    }

    /** [pathOnly] = URL path after host; the query is dropped. Returns null if malformed. */
    fun canonicalize(pathOnly: String): String? {
        var s = pathOnly.substringBefore('?').trim()
        // Decodes up to three times so that nested encodings such as "%252e" reach "." before the
        // checks below; a failed decode leaves s unchanged.
        repeat(3) {
            val d = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrNull() ?: return@repeat
            if (d != s) s = d
        }
        if (s.contains('\u0000') || s.contains('\\')) return null
        // These checks run on the decoded text, so "%2e%2e" and "%2f%2f" are rejected as well.
        if (s.contains("..") || s.contains("//")) return null
        if (s.any { it != '/' && it !in okChars }) return null
        return normalizePath(s)
    }

    /**
     * Takes the segment right after the prefix, e.g. "app/foo/x.html" with "app" gives "foo"; a
     * bare prefix yields an empty id and returns null.
     */
    private fun appID(fromCanonical: String, prefix: String): String? {
        val n = fromCanonical
        if (n != prefix && !n.startsWith("$prefix/")) return null
        val rest = if (n == prefix) "" else n.removePrefix("$prefix/")
        val id = rest.substringBefore('/')
        if (id.isEmpty() || !validAppID(id) || id in nativeApps || id !in appIDs) return null
        return id
    }

    fun allowed(pathOnly: String, method: String = "GET"): Boolean {
        val n = canonicalize(pathOnly) ?: return false
        // Case-insensitive; GET and HEAD count as reads, and apiOK also admits POST, PUT, PATCH
        // and DELETE, so other verbs fail both.
        val m = method.uppercase()
        val getOnly = m == "GET" || m == "HEAD"
        val apiOK = getOnly || m in setOf("POST", "PUT", "PATCH", "DELETE")

        if (n == "app/xplayer" || n.startsWith("app/xplayer/")) return apiOK || getOnly

        if (n.startsWith("") ||
            n == "api/view" || n.startsWith("api/view/") ||
            n.startsWith("api/plugins/ags-studio") || n.startsWith("api/ags-studio/") ||
            n.startsWith("api/conversations/") ||
            n == "app/nhip-buoc" || n.startsWith("app/nhip-buoc/") ||
            n.startsWith("api/addons/nhip-buoc/")
        ) {
            return apiOK || getOnly
        }

        // Readable even when homeShellAllowed is false.
        if (getOnly && (n == "api/settings" || n.startsWith("api/settings/"))) return true

        // App pages and plugin assets accept reads only, while addon and plugin API paths also
        // accept writes; every one of these needs an id that passes appID.
        if (getOnly && appID(n, "app") != null) return true
        if (apiOK && appID(n, "api/addons") != null) return true
        if (apiOK && appID(n, "api/plugins") != null) return true
        if (getOnly && appID(n, "plugins") != null) return true

        // Forum API paths, gated by an entry in appIDs
        if (apiOK && "" in appIDs &&
            (n == "api/cloud/forum" || n.startsWith("api/cloud/forum/") ||
                n == "api/app/forum" || n.startsWith("api/app/forum/"))
        ) return true

        // Home-menu shell paths
        if (homeShellAllowed && getOnly) {
            // An empty canonical path is the site root.
            if (n.isEmpty()) return true
            for (p in listOf("css/", "", "vendor/", "img/", "plugins/ags-suite/", "", "favicon")) {
                // Accepts the prefix itself without its slash, e.g. "css/" admits both
                // "css/main.css" and "css".
                if (n.startsWith(p) || n == p.dropLast(1)) return true
            }
            if (n == "favicon.svg" || n == "favicon.png") return true
            if (n == "api/plugins" || n == "api/me" || n.startsWith("api/me/")) return true
            if (n == "api/settings" || n.startsWith("api/settings/")) return true
            if (n == "api/user" || n.startsWith("api/user/")) return true
            if (n == "api/status" || n == "api/updates" || n.startsWith("api/updates/")) return true
        }

        // Paths rejected by canonicalize never reach here, because they already returned false.
        return false
    }

    /** Strips the [baseUrl] prefix (or scheme and host) and an api/{cloud,app}/host/<x>/ prefix. */
    fun pathFromUrl(url: String, baseUrl: String): String {
        var s = url.trim()
        val hash = s.indexOf('#')
        // Drops the fragment.
        if (hash >= 0) s = s.substring(0, hash)
        val base = baseUrl.trimEnd('/')
        s = when {
            // The host is not compared here; any scheme and host are stripped, and sameHost is the
            // host check.
            s.startsWith(base) -> s.removePrefix(base)
            "://" in s -> {
                s = s.substringAfter("://")
                if (s.contains('/')) s.substringAfter('/') else ""
            }
            else -> s
        }
        while (s.startsWith("/")) s = s.drop(1)
        val parts = s.split('/')
        // For example, "api/cloud/host/x/app/foo" becomes "app/foo".
        if (parts.size >= 4 && parts[0] == "api" && (parts[1] == "cloud" || parts[1] == "app") &&
            parts[2] == "host"
        ) {
            s = parts.drop(4).joinToString("/")
        }
        return s
    }

    private fun hostOf(u: String): String? = runCatching {
        // Adds a scheme so that a bare "example.com/x" still parses with a host.
        val s = if ("://" in u) u else "http://$u"
        URI(s).host?.lowercase()
    }.getOrNull()

    fun sameHost(url: String, baseUrl: String): Boolean {
        // Input that cannot be parsed or has no host gives false; hosts are compared lowercased.
        val a = hostOf(url) ?: return false
        val b = hostOf(baseUrl) ?: return false
        return a == b
    }
}
