/*
 * A key function that returns null for every item it is given.
 */
package com.selvalio.ags.ui.agent

internal object ItemsDefaultNullKey : (Any?) -> Any? { override fun invoke(value: Any?): Any? = null }
