package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.ProjectManCenter

/** Open the project in the Man Center; in mock mode the local projects and conversations are passed along. */
internal suspend fun openProjectTree(
    context: Context,
    project: AGSProject,
    target: ConvTarget,
    session: AGSSession,
    mockMode: Boolean,
    convs: SnapshotStateMap<Int, List<AGSConversation>>,
    projects: MutableState<List<AGSProject>>,
) = ProjectManCenter.open(
    context,
    "p:${project.id}",
    target,
    session,
    if (mockMode) projects.value else null,
    if (mockMode) convs.values.flatten() else null,
)
