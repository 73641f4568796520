/*
 * Function-value predicate that returns true only when its argument is an Activity.
 */
package com.selvalio.ags.ui.wellness

import android.app.Activity

object IsActivity : (Any?) -> Boolean {
    override fun invoke(it: Any?) = it is Activity
}
