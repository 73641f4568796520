/*
 * Stores the picked XomMuc in chan, replacing any earlier pick.
 */
package com.selvalio.ags.ui.xom

import androidx.compose.runtime.MutableState

class XomChanPick(private val chan: MutableState<XomMuc?>) : (XomMuc) -> Unit { override fun invoke(it: XomMuc) { chan.value = it } }
