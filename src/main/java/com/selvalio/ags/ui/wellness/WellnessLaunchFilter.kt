/*
 * Declares a private check that a given object is an Activity.
 */
package com.selvalio.ags.ui.wellness

import android.app.Activity

private val isActivity: (Any) -> Boolean = { it is Activity }
