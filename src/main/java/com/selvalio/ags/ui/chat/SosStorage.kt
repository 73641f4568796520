/*
 * A string key-value store with an explicit commit step, used by SosVersions.
 */
package com.selvalio.ags.ui.chat

interface SosStorage {
    fun getItem(k: String): String?
    fun setItem(k: String, v: String): Boolean
    fun removeItem(k: String)
    val keys: List<String>
    fun commit()
}
