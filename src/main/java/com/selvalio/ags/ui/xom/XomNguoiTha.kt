/*
 * Holds a name with an optional avatar and date, plus a key.
 */
package com.selvalio.ags.ui.xom

import java.time.Instant
import java.util.UUID

/**
 * Each construction without a key draws a new random UUID, so equal fields otherwise still compare
 * unequal.
 */
data class XomNguoiTha(val name: String, val avatar: String?, val date: Instant?, val key: String = UUID.randomUUID().toString())
