/*
 * Serializable wrapper for a conversation list; an absent field decodes as null.
 */
package com.selvalio.ags.data

import kotlinx.serialization.Serializable

@Serializable
data class ConversationsWrap(val conversations: List<AGSConversation>? = null)
