/*
 * Calls saveHistory on the receiving ReplySpeaker and adds nothing else.
 */
package com.selvalio.ags.ui.speak

internal fun ReplySpeaker.napMoiNhatSaveHistory() {
    saveHistory()
}
