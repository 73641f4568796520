/*
 * Bundles posts, an admin flag, a total and an Int per XomBox in chuaDoc.
 */
package com.selvalio.ags.ui.xom

data class XomPage(val posts: List<XomPost>, val isAdmin: Boolean, val total: Int, val chuaDoc: Map<XomBox, Int>)
