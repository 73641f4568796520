/*
 * Immutable value pairing a playlist id with its ten string.
 */
package com.selvalio.ags.ui.chat

data class AgsFreePlaylistOption(val id: String, val ten: String)
