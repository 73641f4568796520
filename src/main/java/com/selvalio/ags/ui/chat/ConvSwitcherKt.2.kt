package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState

// Small private helpers that read and write the state values
// used by the conversation switcher sheet: items, note, collapsed sections,
// the debug flag for applied collapse, and the list of other machines.

private fun getItems(itemsDelegate: MutableState<List<SwitchItem>>): List<SwitchItem> =
    itemsDelegate.value

private fun setItems(
    itemsDelegate: MutableState<List<SwitchItem>>,
    list: List<SwitchItem>,
) {
    // Assigning value is what makes composables that read this state recompose.
    itemsDelegate.value = list
}

private fun getNote(noteDelegate: MutableState<String?>): String? =
    noteDelegate.value

private fun setNote(noteDelegate: MutableState<String?>, note: String?) {
    noteDelegate.value = note
}

private fun getCollapsed(collapsedDelegate: MutableState<Set<String>>): Set<String> =
    collapsedDelegate.value

private fun setCollapsed(
    collapsedDelegate: MutableState<Set<String>>,
    set: Set<String>,
) {
    // Pass a new set each time. Only assigning value records a state write, so changing a mutable
    // set in place would not be seen by readers.
    collapsedDelegate.value = set
}

private fun getDebugAppliedCollapse(debugAppliedCollapseDelegate: MutableState<Boolean>): Boolean =
    debugAppliedCollapseDelegate.value

private fun setDebugAppliedCollapse(
    debugAppliedCollapseDelegate: MutableState<Boolean>,
    applied: Boolean,
) {
    debugAppliedCollapseDelegate.value = applied
}

private fun getOthers(othersDelegate: MutableState<List<OtherMachine>>): List<OtherMachine> =
    othersDelegate.value

private fun setOthers(
    othersDelegate: MutableState<List<OtherMachine>>,
    list: List<OtherMachine>,
) {
    othersDelegate.value = list
}
