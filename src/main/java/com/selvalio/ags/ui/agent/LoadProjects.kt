/*
 * Fetches the project list through the given HostClient, with no error handling.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.net.HostClient

suspend fun loadProjects(client: HostClient): List<AGSProject> = client.projects()
