package com.selvalio.ags.ui.agent

import android.app.Activity

/** Điều kiện lọc của `filterIsInstance<Activity>()`. */
object ActivityFilter : (Any?) -> Boolean {
    /**
     * A null input is never an Activity, so it yields false.
     */
    override fun invoke(it: Any?): Boolean = it is Activity
}
