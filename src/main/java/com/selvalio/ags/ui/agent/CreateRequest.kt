/*
 * Describes a pending create request, either a conversation in a project or a new project, each
 * bound to a HostClient.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.net.HostClient

// ── Pending create request ────
sealed class CreateRequest {
    data class Conv(val client: HostClient, val project: AGSProject, val mock: Boolean=false) : CreateRequest()
    data class Project(val client: HostClient) : CreateRequest()
}
