/*
 * Holds the Compose-observed state of one chat-dock attachment, so UI reading these properties
 * recomposes when they change.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.Job

/** Một file đính kèm trong dock chat. */
class AttachChip(val id: Long, val name: String) {
    /**
     * Plain field, not snapshot state: assigning it never triggers recomposition.
     */
    var job: Job? = null
    /**
     * Every chip starts in "uploading".
     */
    var state by mutableStateOf("uploading")   // đang tải lên…
    var path: String? by mutableStateOf(null)
    var upName: String? by mutableStateOf(null)
    var progress: Float? by mutableStateOf(null)
    var local: File? by mutableStateOf(null)
    var isImage by mutableStateOf(false)
    var dangDoc by mutableStateOf(false)
}
