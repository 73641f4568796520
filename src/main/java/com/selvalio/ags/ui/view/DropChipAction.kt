package com.selvalio.ags.ui.view

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.selvalio.ags.data.UIQueueItem
import com.selvalio.ags.data.ViewItem

// Hành động bỏ chip của tab: gọi dropChip khi được nhấn.
private class DropChipAction(private val tab: ViewItem, private val haptic: HapticFeedback, private val ctx: Context, private val convKey: String, private val recent: MutableState<List<UIQueueItem>>, private val onClose: () -> Unit, private val userClosed: MutableState<Boolean>) : () -> Unit { override fun invoke() { dropChip(haptic, ctx, convKey, recent, onClose, userClosed, tab) } }
