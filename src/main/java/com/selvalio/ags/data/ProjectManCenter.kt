/*
 * Keeps at most one open project-manager request as observable state, built by loading projects
 * and conversations for a target and merging them into that target's tree store. open loads from
 * the host or from given mock lists, openDebug merges given lists directly, and close clears the
 * state so a later open can run.
 */
package com.selvalio.ags.data

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.atomic.AtomicBoolean

object ProjectManCenter {
    data class Request(
        val focusKey: String?,
        val target: ConvTarget,
        val store: TreeProjectStore,
        val projects: List<AGSProject>,
        val convs: List<AGSConversation>
    )

    private val _active = MutableStateFlow<Request?>(null)
    val active: StateFlow<Request?> = _active.asStateFlow()
    private val opening = AtomicBoolean(false)

    suspend fun open(
        context: Context,
        focusKey: String?,
        target: ConvTarget,
        session: AGSSession,
        mockProjects: List<AGSProject>? = null,
        mockConvs: List<AGSConversation>? = null
    ) {
        if (_active.value != null) return
        /**
         * Only the caller that flips the flag runs the load; a concurrent caller returns at once
         * instead of waiting.
         */
        if (!opening.compareAndSet(false, true)) return
        try {
            // Checked again because another open may have finished between the first check and
            // taking the flag.
            if (_active.value != null) return
            val store = TreeProjectHub.store(target) ?: return
            if (mockProjects != null) {
                val convs = mockConvs ?: emptyList()
                store.mergeHost(mockProjects, convs.map { TP.HostConv(it.id, it.projectID) })
                _active.value = Request(focusKey, target, store, mockProjects, convs)
                return
            }
            val client = HostClient(context.applicationContext, session, target)
            // If fetching projects fails, nothing is merged and the state stays null.
            val projects = withContext(Dispatchers.IO) { runCatching { client.projects() }.getOrNull() } ?: return
            val all = ArrayList<AGSConversation>()
            val hostConvs = ArrayList<TP.HostConv>()
            // Stays true only if every project's conversations were fetched
            var complete = true
            for (p in projects) {
                // A missing count is treated as 1, so that project is still fetched; only counts
                // of zero or less are skipped.
                if ((p.convCount ?: 1) <= 0) continue
                val cs = withContext(Dispatchers.IO) {
                    runCatching { client.conversations(p.id) }.getOrNull()
                }
                if (cs == null) {
                    complete = false
                    continue
                }
                all.addAll(cs)
                hostConvs.addAll(cs.map { TP.HostConv(it.id, it.projectID ?: p.id) })
            }
            // The conversation list is passed only when every fetch succeeded, otherwise null.
            store.mergeHost(projects, if (complete) hostConvs else null)
            _active.value = Request(focusKey, target, store, projects, all)
        } finally {
            // Runs on every exit, including the early returns and exceptions, so later opens are
            // not blocked.
            opening.set(false)
        }
    }

    fun openDebug(
        focusKey: String?,
        target: ConvTarget,
        store: TreeProjectStore,
        projects: List<AGSProject>,
        convs: List<AGSConversation>
    ) {
        store.mergeHost(projects, convs.map { TP.HostConv(it.id, it.projectID) })
        _active.value = Request(focusKey, target, store, projects, convs)
    }

    fun close() { _active.value = null }
}
