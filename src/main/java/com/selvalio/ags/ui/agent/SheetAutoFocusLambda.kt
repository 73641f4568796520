package com.selvalio.ags.ui.agent

// Predicate for the sheet auto-focus: passes the observed flag through unchanged.
internal suspend fun sheetAutoFocusLambda(it: Boolean): Boolean = it
