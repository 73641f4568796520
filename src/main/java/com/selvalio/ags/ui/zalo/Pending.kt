package com.selvalio.ags.ui.zalo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * One outgoing message (text and files) shown in the transcript while it is being sent.
 * failed == null means "still sending"; a non-null value is the reason the send failed.
 */
internal class Pending(val text: String, var files: List<ZFile>, val quote: JSONObject?) {
        // Stable per-message key.
        val id = System.nanoTime()
        /**
         * Compose state, so changing it recomposes whatever row reads this message's status.
         */
        var failed by mutableStateOf<String?>(null)
}
