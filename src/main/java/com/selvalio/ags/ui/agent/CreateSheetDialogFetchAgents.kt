package com.selvalio.ags.ui.agent

/**
 * Throws ClassCastException for any request other than CreateRequest.Conv.
 */
private suspend fun createSheetDialogFetchAgents(r: CreateRequest) = (r as CreateRequest.Conv).client.agents()
