/*
 * Holds an id, a name and a nullable Instant date.
 */
package com.selvalio.ags.ui.xom

import java.time.Instant

data class XomNguoiChan(val id: Long, val name: String, val date: Instant?)
