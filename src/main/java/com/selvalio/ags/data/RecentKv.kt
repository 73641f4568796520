/*
 * Key-value store for strings and booleans; getBoolean must return a value even for absent keys.
 */
package com.selvalio.ags.data

interface RecentKv {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
    fun getBoolean(key: String): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun remove(key: String)
}
