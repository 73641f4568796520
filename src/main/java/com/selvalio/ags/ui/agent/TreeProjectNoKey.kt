/*
 * Supplies a key function that ignores its argument and always returns null.
 */
package com.selvalio.ags.ui.agent

internal val treeProjectNoKey: (Any?) -> Any? = {
    null
}
