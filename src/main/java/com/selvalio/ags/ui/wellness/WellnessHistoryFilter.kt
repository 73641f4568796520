/*
 * Declares a private predicate that is true only for Android Activity instances.
 */
package com.selvalio.ags.ui.wellness

import android.app.Activity

private val isHistoryActivity: (Any) -> Boolean = { it is Activity }
