package com.selvalio.ags.ui.main

import kotlin.text.Regex

import org.json.JSONObject

/**
 * Parses and validates the OTA build descriptor, either a JSON object or a plain
 * positive integer versionCode.
 */
object OTABuildParse {

    data class BuildInfo(
        val versionCode: Int,
        val versionName: String? = null,
        val sha256: String? = null,
        val apk: String = "ags-android.apk",
    )

    /** Where the builds are published; the "base" setting in the "ags.ota" preferences replaces it. */
    @Volatile var BASE = "https://ota-host.example/download/"
    const val BUILD_JSON = "ags-android.build.json"
    /** Plain-integer build endpoint. */
    const val BUILD_PLAIN = "ags-android.build"
    const val DEFAULT_APK = "ags-android.apk"

    private val SHA_HEX = Regex("^[0-9a-fA-F]{64}$")
    private val BASENAME = Regex("^[A-Za-z0-9._-]+\\.apk$")

    /** Parse JSON body from `ags-android.build.json`. Null if unusable. */
    fun parseJson(body: String): BuildInfo? {
        // Malformed JSON yields null so that parse() can fall back to the plain-integer form.
        val o = runCatching { JSONObject(body) }.getOrNull() ?: return null
        // A missing, null or non-numeric versionCode becomes 0 and is rejected below.
        val code = if (o.has("versionCode") && !o.isNull("versionCode")) {
            o.optInt("versionCode", 0)
        } else {
            0
        }
        if (code <= 0) return null
        // The sha256 is not validated here; canInstall() checks it through shaOk().
        val sha = o.optString("sha256").trim().ifEmpty { null }
        val name = o.optString("versionName").trim().ifEmpty { null }
        val apkRaw = o.optString("apk").trim().ifEmpty { null }
        val apk = apkBasename(apkRaw) ?: DEFAULT_APK
        // A present but invalid apk value rejects the whole descriptor rather than falling back to
        // DEFAULT_APK.
        if (apkRaw != null && apkBasename(apkRaw) == null) return null
        return BuildInfo(versionCode = code, versionName = name, sha256 = sha, apk = apk)
    }

    /** Plain integer in `.build` (no sha/apk). Null if not a positive int. */
    fun parsePlain(body: String): BuildInfo? {
        // Only the first line counts, so "42\nextra" gives versionCode 42.
        val first = body.trim().lines().firstOrNull()?.trim() ?: return null
        val n = first.toIntOrNull() ?: return null
        if (n <= 0) return null
        return BuildInfo(versionCode = n)
    }

    /**
     * Tries JSON first when the body starts with `{` or [contentTypeHint] mentions json,
     * otherwise tries the plain integer first.
     */
    fun parse(body: String, contentTypeHint: String? = null): BuildInfo? {
        val t = body.trim()
        if (t.isEmpty()) return null
        // The hint match ignores case, so "Application/JSON" counts.
        val looksJson = t.startsWith("{") || contentTypeHint?.contains("json", true) == true
        return if (looksJson) {
            // Each format falls back to the other, so a mislabelled body still parses.
            parseJson(t) ?: parsePlain(t)
        } else {
            parsePlain(t) ?: parseJson(t)
        }
    }

    /** Basename only from JSON `apk`; rejects foreign URLs / paths / traversal. */
    fun apkBasename(raw: String?): String? {
        if (raw.isNullOrBlank()) return DEFAULT_APK
        val s = raw.trim()
        // Any "..", even inside a name such as "a..apk", is rejected.
        if (s.contains("..")) return null
        if (s.startsWith(BASE, ignoreCase = true)) {
            val tail = s.substring(BASE.length)
                .substringBefore('?')
                .substringBefore('#')
            // Only a direct child of the download folder is accepted, not a nested path.
            if (tail.contains('/')) return null
            return tail.takeIf { BASENAME.matches(it) }
        }
        // Bare names with separators or a colon (scheme, drive) are refused.
        if (s.contains('/') || s.contains('\\') || s.contains(':')) return null
        return s.takeIf { BASENAME.matches(it) }
    }

    fun apkUrl(basename: String): String = BASE + basename

    /**
     * Exactly 64 hex digits in either case; null fails.
     */
    fun shaOk(sha: String?): Boolean = sha != null && SHA_HEX.matches(sha)

    /** True when the remote versionCode is strictly newer. */
    fun newerThan(remote: Int, current: Int): Boolean = remote > current

    /** Installable only with a valid sha256 and a valid apk basename. */
    fun canInstall(info: BuildInfo?): Boolean =
        info != null && shaOk(info.sha256) && apkBasename(info.apk) != null
}
