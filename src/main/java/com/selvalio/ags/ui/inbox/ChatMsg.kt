/*
 * Holds a chat message's role and text; the id defaults to System.nanoTime() taken when the
 * message is created.
 */
package com.selvalio.ags.ui.inbox

data class ChatMsg(val role: String, val text: String, val id: Long = System.nanoTime())
