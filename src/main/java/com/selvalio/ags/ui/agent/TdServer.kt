/*
 * Serializable server entry; kind defaults to "agent" and auth may be null.
 */
package com.selvalio.ags.ui.agent

import kotlinx.serialization.Serializable

@Serializable
data class TdServer(
    val id: String,
    val name: String,
    val url: String,
    val kind: String = "agent",
    val auth: String? = null,
)
