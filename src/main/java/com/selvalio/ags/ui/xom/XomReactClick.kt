/*
 * Click handler that starts a react without making the caller wait: each invoke launches a new
 * XomReactAction coroutine in scope.
 */
package com.selvalio.ags.ui.xom

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class XomReactClick(private val scope: CoroutineScope, private val p: XomPost, private val view: View, private val seedD8Xom: Boolean, private val context: Context, private val session: AGSSession, private val posts: MutableState<List<XomPost>>, private val error: MutableState<String>) : () -> Unit {
 /**
  * The returned Job is dropped, so this click can't be cancelled on its own; cancelling scope
  * cancels it.
  */
 override fun invoke() { scope.launch(block = XomReactAction(p, view, seedD8Xom, context, session, posts, error)) }
}
