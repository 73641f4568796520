/*
 * A backend contract that SosDB forwards to unchanged; its companion plugs in either an SQLite or
 * an in-memory implementation.
 */
package com.selvalio.ags.ui.chat

interface SosStore {
    fun nhap(dev: String, conv: String, text: String, nowMs: Double)
    fun chot(dev: String, conv: String, text: String, nowMs: Double)
    fun dongBoDo(dev: String, conv: String, nowMs: Double)
    fun dongTatCa(nowMs: Double)
    fun ds(offset: Int, limit: Int, filter: String = ""): List<SosDB.Tin>
    fun nhapCua(tinId: Long): List<SosDB.Nhap>
}
