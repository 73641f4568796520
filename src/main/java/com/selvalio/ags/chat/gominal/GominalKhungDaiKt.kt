/*
 * Rewrites a URL so its query ends with a single h=1, cutting the fragment off first so a '#'
 * never lands inside the query.
 */
@file:JvmName("GominalKhungDaiKt")

package com.selvalio.ags.chat.gominal

// Sets the query parameter h=1 exactly once, keeping other parameters and the fragment.
fun wsKhaiHello(url: String): String {
    if (url.isBlank()) return url
    val hash = url.indexOf('#')
    val urlCore = if (hash >= 0) url.substring(0, hash) else url
    val frag = if (hash >= 0) url.substring(hash) else ""
    val q = urlCore.indexOf('?')
    if (q < 0) return urlCore + "?h=1" + frag
    val base = urlCore.substring(0, q)
    val qs = urlCore.substring(q + 1)
    // Empty pairs from doubled '&' are dropped, as is key h with or without a value: "a=1&&h=0"
    // becomes "a=1&h=1".
    val kept = qs.split('&').filter { it.isNotEmpty() }.filter {
        val eq = it.indexOf('=')
        (if (eq >= 0) it.substring(0, eq) else it) != "h"
    }
    return base + "?" + (kept + "h=1").joinToString("&") + frag
}
