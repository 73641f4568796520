/*
 * Fetches the conversations of one project by building a fresh HostClient from the context,
 * session and target, then asking it for the project's id.
 */
package com.selvalio.ags.ui.agent

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

suspend fun loadConversations(
    context: Context,
    session: AGSSession,
    target: ConvTarget,
    project: AGSProject,
): List<AGSConversation> = HostClient(context, session, target).conversations(project.id)
