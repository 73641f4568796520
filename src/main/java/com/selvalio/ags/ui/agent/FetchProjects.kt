package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.net.HostClient

/** Fetch the project list through [HostClient]. */
internal suspend fun fetchProjects(client: HostClient): List<AGSProject> = client.projects()
