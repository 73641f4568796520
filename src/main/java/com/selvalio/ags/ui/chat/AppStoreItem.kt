/*
 * Immutable app-store entry: id, label, sort order and icon path.
 */
package com.selvalio.ags.ui.chat

data class AppStoreItem(
    val id: String,
    val label: String,
    val order: Int,
    val iconPath: String,
)
