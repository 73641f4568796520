package com.selvalio.ags.ui.chat

import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.net.HostClient

/** Loads the project list and the running-id set for one target via
 *  [HostClient] and returns both together. */
internal class ProjectsLoader(private val client: HostClient) {
    /**
     * Two separate requests, projects first; the running ids may reflect a slightly later state.
     */
    fun run(): Pair<List<AGSProject>, Set<Int>> = client.projects() to client.runningIds()
}
