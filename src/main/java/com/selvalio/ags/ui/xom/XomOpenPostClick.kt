/*
 * Opens a post by writing it into the shared open state.
 */
package com.selvalio.ags.ui.xom

import androidx.compose.runtime.MutableState

class XomOpenPostClick(private val p: XomPost, private val open: MutableState<XomPost?>) : () -> Unit {
 override fun invoke() { open.value = p }
}
