/*
 * Decodes one conversation record from snake_case JSON, where only the id is required, and derives
 * a display title.
 */
package com.selvalio.ags.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AGSConversation(
    val id: Int,
    @SerialName("project_id") val projectID: Int? = null,
    @SerialName("agent_id") val agentID: String? = null,
    val title: String? = null,
    val created: JsonElement? = null,
    @SerialName("remote_inject") val remoteInject: Boolean? = null,
    @SerialName("start_error") val startError: String? = null,
) {
    /**
     * Null or blank titles fall back to an id label, e.g. id 7 gives "Phiên #7".
     */
    val displayTitle: String
        get() = title?.takeIf { it.isNotBlank() } ?: "Phiên #$id"
}
