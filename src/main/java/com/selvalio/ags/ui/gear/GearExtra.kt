package com.selvalio.ags.ui.gear

/**
 * Nút bổ sung gắn vào [GearItem.Conv].
 */
class GearExtra(val title: String, val destructive: Boolean = false, val action: () -> Unit)
