package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.AGSConversation
import kotlinx.coroutines.flow.FlowCollector

/** Closes the viewer when the emitted id is this conversation's while it is shown, and notes that
 *  it was hidden remotely. Other conversations' ids are ignored. */
@Suppress("FunctionName")
internal fun ViewerHiddenCollector(conversation: AGSConversation, showViewer: MutableState<Boolean>, viewerHiddenRemotely: MutableState<Boolean>) =
    FlowCollector<String> { hidden -> if (showViewer.value && hidden == conversation.id.toString()) { viewerHiddenRemotely.value = true; showViewer.value = false } }
