/*
 * Opens a post's menu after a haptic tap on the view, but only when the post's thaoTac is not
 * empty.
 */
package com.selvalio.ags.ui.xom

import android.view.View
import androidx.compose.runtime.MutableState
import com.selvalio.ags.ui.Haptics

class XomMenuPostClick(private val p: XomPost, private val view: View, private val menuPost: MutableState<XomPost?>) : () -> Unit {
 override fun invoke() { if (p.thaoTac.isNotEmpty()) { Haptics.tap(view); menuPost.value = p } }
}
