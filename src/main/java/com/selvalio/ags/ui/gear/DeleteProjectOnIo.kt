/*
 * Deletes a project on the host by passing only its id to the client.
 */
package com.selvalio.ags.ui.gear

import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.net.HostClient

internal suspend fun deleteProjectOnIo(
    client: HostClient,
    project: AGSProject,
) {
    client.deleteProject(project.id)
}
