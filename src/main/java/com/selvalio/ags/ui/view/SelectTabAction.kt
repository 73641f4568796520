package com.selvalio.ags.ui.view

import androidx.compose.runtime.MutableState

import com.selvalio.ags.data.ViewItem

// Hành động chọn tab: gọi selectTab khi được nhấn.
private class SelectTabAction(private val tab: ViewItem, private val showCatalog: MutableState<Boolean>) : () -> Unit { override fun invoke() { fileViewerScreenSelectTab(showCatalog, tab) } }
