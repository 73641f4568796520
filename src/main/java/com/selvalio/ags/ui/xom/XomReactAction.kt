/*
 * Suspend body of a react on one post, run as a coroutine from XomReactClick. It hands the
 * captured view, session, posts and error states to react and ignores its scope receiver.
 */
package com.selvalio.ags.ui.xom

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import kotlinx.coroutines.CoroutineScope

class XomReactAction(private val p: XomPost, private val view: View, private val seedD8Xom: Boolean, private val context: Context, private val session: AGSSession, private val posts: MutableState<List<XomPost>>, private val error: MutableState<String>) : suspend CoroutineScope.() -> Unit {
 /**
  * The post is passed last to react, although it comes first in the constructor.
  */
 override suspend fun invoke(scope: CoroutineScope) { react(view, seedD8Xom, context, session, posts, error, p) }
}
