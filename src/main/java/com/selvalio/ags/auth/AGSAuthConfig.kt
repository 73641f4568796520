/*
 * Reads auth settings from the private "ags.auth" SharedPreferences, falling back to built-in
 * defaults, and joins the server address with paths into endpoint URLs. A stored redirect URI is
 * honored only in debug builds, and the callback scheme is taken from whichever redirect URI
 * applies.
 */
package com.selvalio.ags.auth

import android.content.Context
import android.content.SharedPreferences
import com.selvalio.ags.BuildConfig
import java.net.URI

/** Cấu hình auth (server, client id, redirect URI); ghi đè qua SharedPreferences, redirect URI chỉ ở bản DEBUG. */
object AGSAuthConfig {
    const val defaultServerURL = "https://auth.example"
    const val defaultClientID = "ags-android"
    const val defaultRedirectURI = "ags://auth/callback"
    const val SERVER_URL_KEY = "ags.auth.serverURL"
    const val CLIENT_ID_KEY = "ags.auth.clientID"
    const val REDIRECT_URI_KEY = "ags.auth.redirectURI"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("ags.auth", Context.MODE_PRIVATE)

    /**
     * A stored value that is blank after trimming also falls back to the default.
     */
    fun serverURL(ctx: Context): String =
        (prefs(ctx).getString(SERVER_URL_KEY, null) ?: defaultServerURL).trim()
            .ifEmpty { defaultServerURL }

    fun clientID(ctx: Context): String =
        prefs(ctx).getString(CLIENT_ID_KEY, null) ?: defaultClientID

    fun redirectURI(ctx: Context): String =
        if (BuildConfig.DEBUG)
            prefs(ctx).getString(REDIRECT_URI_KEY, null) ?: defaultRedirectURI
        else defaultRedirectURI

    /**
     * A malformed URI, or one without a scheme, yields an empty string.
     */
    fun callbackScheme(ctx: Context): String =
        runCatching { URI(redirectURI(ctx)).scheme }.getOrNull() ?: ""

    fun endpoint(ctx: Context, path: String): String {
        val base = serverURL(ctx).trimEnd('/')
        return "$base/${path.trimStart('/')}"
    }
}
