package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.ChatSearchRecent

/** Tapping a sample chip shows the agent group it belongs to. */
private fun onSampleTap(ctx: Context, sample: String) {
    toast(ctx, AgentLogos.groupName(sample))
}

/** Picking a recent keyword fills the query, submits it and hides the keyboard. */
private fun pickKeyword(
    kw: String,
    focusManager: FocusManager,
    query: MutableState<String>,
    submitted: MutableState<Boolean>,
) {
    // The query is filled before submitted is set, so the submitted search uses the picked
    // keyword.
    query.value = kw
    submitted.value = true
    focusManager.clearFocus()
}

/** Builds the content of a code task card; tapping a node opens its conversation. */
private fun chatCard(
    running: Set<Int>?,
    idleIds: Set<Int>,
    convById: Map<Int, AGSConversation>,
    onTap: () -> Unit,
    onOpen: (AGSConversation) -> Unit,
    onGoal: (AgsCodeTask) -> Unit,
    onBung: (AgsCodeTask, Boolean) -> Unit,
    t: AgsCodeTask,
    dim: Boolean,
): @Composable () -> Unit {
    return {
        AgsCodeCard(
            t,
            dim,
            running ?: emptySet(),
            idleIds,
            remember(convById) { { id: Int -> convById[id]?.agentID } },
            remember(convById, onTap, onOpen) {
                { n: AgsCodeLogic.Nut ->
                    convById[n.conv]?.let { c ->
                        onTap()
                        // Node ids with no matching conversation do nothing; onTap fires only when
                        // a conversation is found.
                        onOpen(c)
                    }
                }
            },
            remember(onGoal, t) { { onGoal(t) } },
            if (dim || t.bung) {
                // Dimmed tasks and tasks already marked bung get no bung action, so the card
                // receives null instead of a handler.
                null
            } else {
                remember(onBung, t) { { onBung(t, true) } }
            },
        )
    }
}

/** Opening a conversation from the list saves the search term and leaves search mode. */
private fun openConversation(
    onTap: () -> Unit,
    ctx: Context,
    onOpen: (AGSConversation) -> Unit,
    c: AGSConversation,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    closeSearch: () -> Unit,
) {
    onTap()
    // Blank queries are not saved as recent searches.
    if (query.value.isNotBlank()) {
        ChatSearchRecent.remember(ctx, query.value)
    }
    // closeSearch is called only while search mode is on.
    if (searching.value) {
        closeSearch()
    }
    onOpen(c)
}

@Composable
private fun runToggleButton(
    run: Boolean?,
    busy: Map<Int, Boolean>,
    c: AGSConversation,
    onToggleRun: (AGSConversation, Boolean) -> Unit,
) {
    // An id absent from busy counts as not busy.
    val isBusy = busy[c.id] == true
    // A null run state is passed to onToggleRun as false; keying remember on run rebuilds the
    // handler when the state changes.
    RunStopButton(
        run,
        isBusy,
        c.displayTitle,
        remember(onToggleRun, c, run) {
            { onToggleRun(c, run == true) }
        },
    )
}

@Composable
private fun gomButton(t: AgsCodeTask, onBung: (AgsCodeTask, Boolean) -> Unit) {
    // This row passes false to onBung, where the card passes true.
    AgsCodeGomRow(
        t,
        remember(onBung, t) { { onBung(t, false) } },
    )
}

@Composable
private fun AgsTaskRow(
    lead: Dp,
    trunk: Dp,
    reach: Dp,
    isLast: Boolean,
    continueProjectTrunk: Boolean,
    content: @Composable () -> Unit,
    underLead: Boolean = false,
    padV: Dp = 4.dp,
) {
    // When both flags are set, the project trunk is drawn at 12.dp with no reach, underneath this
    // row's own branch.
    Box(
        Modifier
            .fillMaxWidth()
            .then(
                if (underLead && continueProjectTrunk) Modifier.treeBranch(false, 12.dp, 0.dp) else Modifier,
            )
            .treeBranch(isLast, trunk, reach)
            .padding(start = lead, top = padV, end = 10.dp, bottom = padV),
    ) { content() }
}

// region helpers

private fun mockProjects(): List<AGSProject> = listOf(
    AGSProject(1, "Project 468", mode = 3),
    AGSProject(2, "Demo AGS", mode = 1),
)
