/*
 * Predicate that returns true only when its argument is an Activity; null gives false.
 */
package com.selvalio.ags.ui.wellness

import android.app.Activity

private class ActivityFilter : (Any?) -> Boolean {

    override fun invoke(it: Any?): Boolean = it is Activity

}
