/*
 * A key function that ignores its item and always returns null.
 */
package com.selvalio.ags.ui.agent

private object CreateSheetDialogDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
