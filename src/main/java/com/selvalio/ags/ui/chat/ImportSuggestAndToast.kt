/*
 * Runs importSuggestToInbox on the IO dispatcher, then writes either a success or a failure
 * message into the toast state.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importSuggestAndToast(
    ctx: Context,
    sg: Suggest,
    toastState: MutableState<String?>
) {
    // importSuggestToInbox wraps its work in runCatching, so a failed copy or import comes back as
    // false instead of throwing.
    val ok = withContext(Dispatchers.IO) { importSuggestToInbox(ctx, sg) }
    toastState.value = if (ok) "Đã đưa vào Inbox" else "Không đưa được vào Inbox"
}
