/*
 * Stores the chosen XomMuc in baoCao, replacing any earlier choice.
 */
package com.selvalio.ags.ui.xom

import androidx.compose.runtime.MutableState

class XomReportPick(private val baoCao: MutableState<XomMuc?>) : (XomMuc) -> Unit { override fun invoke(it: XomMuc) { baoCao.value = it } }
