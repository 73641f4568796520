package com.selvalio.ags.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Cất access token trong ngăn mã hoá (EncryptedSharedPreferences, master key trong Keystore).
 */
class TokenStore(context: Context) {
    private val prefs: SharedPreferences?

    /** Có thật sự mã hoá không? */
    val encryptionAvailable: Boolean

    init {
        // Không create được store mã hoá — fail-closed, không dùng plaintext.
        val created = runCatching {
            val masterKey = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                context, PREFS_NAME, masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
        prefs = created.getOrNull()
        // When false, the token is never stored and reads return null.
        encryptionAvailable = prefs != null
        // Xoá file plaintext fallback nếu còn sót trên ổ đĩa.
        if (prefs == null) {
            Log.e(TAG, "EncryptedSharedPreferences lỗi — không lưu token (fail-closed)", created.exceptionOrNull())
            // Errors while deleting are swallowed so construction still succeeds. The file is
            // cleared before it is deleted.
            runCatching {
                context.getSharedPreferences(FALLBACK_NAME, Context.MODE_PRIVATE).edit().clear().apply()
                context.deleteSharedPreferences(FALLBACK_NAME)
            }
        }
    }

    /**
     * Setting null removes the key. With no encrypted store, the setter does nothing.
     */
    var accessToken: String?
        get() = prefs?.getString(KEY, null)
        set(value) { prefs?.edit()?.also { ed -> if (value == null) ed.remove(KEY) else ed.putString(KEY, value) }?.apply() }

    companion object {
        private const val TAG = "TokenStore"
        const val PREFS_NAME = "ags.token.secure"
        private const val FALLBACK_NAME = "ags.token.fallback"
        private const val KEY = "accessToken"
    }
}
