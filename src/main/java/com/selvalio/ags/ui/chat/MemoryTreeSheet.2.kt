package com.selvalio.ags.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget

@Composable
fun MemoryTreeSheet(
    session: AGSSession,
    target: ConvTarget,
    mockMode: Boolean = false,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A new target or mode builds a new model, which restarts the load effect keyed on it.
    val model = remember(target.cacheKey, mockMode) { MemoryTreeModel(ctx, session, target, mockMode) }

    // Debug seeds (DEBUG builds only).
    val activityIntent = (ctx as? android.app.Activity)?.intent
    var query by remember {
        mutableStateOf(if (BuildConfig.DEBUG) activityIntent?.getStringExtra("ags.debug.seedMemTreeQuery").orEmpty() else "")
    }
    var expanded by remember { mutableStateOf(setOf<String>()) }
    var actionTopic by remember { mutableStateOf<TopicAction?>(null) }
    var detailTopic by remember { mutableStateOf<MemTopic?>(null) }
    var toast by remember { mutableStateOf<String?>(null) }
    // Editing stays enabled whether or not the server can be called.
    val canEdit = session.canCallServer || true

    // Load on mount.
    LaunchedEffect(model) { model.load() }

    // Debug seeds for the detail view and the expanded root topics.
    LaunchedEffect(model.topics) {
        // This reruns whenever the topic list changes. The null and empty checks apply the seeds
        // only once and never override what the user has already chosen.
        if (BuildConfig.DEBUG && model.topics.isNotEmpty()) {
            val intent = activityIntent ?: return@LaunchedEffect
            if (detailTopic == null && intent.getBooleanExtra("ags.debug.seedMemTreeDetail", false)) {
                // Falls back to the first topic when none has a null parent. first() cannot throw
                // here because the list was checked to be non-empty.
                detailTopic = model.topics.firstOrNull { it.parentId == null } ?: model.topics.first()
            }
            if (expanded.isEmpty() && (intent.getBooleanExtra("ags.debug.seedMemTree", false) ||
                    intent.getBooleanExtra("ags.debug.openMemoryTree", false))) {
                expanded = model.topics.filter { it.parentId == null && model.hasChildren(it) }.map { it.id }.toSet()
            }
        }
    }

    // Debounced search.
    LaunchedEffect(query) {
        // Each query change cancels the previous effect, so search runs only after the query holds
        // still for 250 ms. It also runs once on first composition with the initial query.
        kotlinx.coroutines.delay(250)
        model.search(query)
    }

    // Toast auto-dismiss.
    LaunchedEffect(toast) {
        // A different message restarts the timer, but setting the same string again does not.
        if (toast != null) { kotlinx.coroutines.delay(2400); toast = null }
    }

    val dismiss = remember(onDismiss) {
        { detailTopic = null; onDismiss() }
    }

    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        MemoryTreeContent(model, detailTopic, { detailTopic = it }, toast, { toast = it }, scope,
            canEdit, onDismiss, actionTopic, { actionTopic = it }, query, { query = it }, expanded, { expanded = it })
    }

    // Copied to a local so the delegated state can be smart-cast to non-null.
    val action = actionTopic
    if (action != null) {
        TopicActionSheet(model, action) { actionTopic = null }
    }
}
