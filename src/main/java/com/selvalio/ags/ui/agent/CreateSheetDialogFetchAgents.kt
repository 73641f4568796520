/*
 * Gets agents from a Conv request's client; other request types throw ClassCastException.
 */
package com.selvalio.ags.ui.agent

internal fun createSheetDialogFetchAgents(r: CreateRequest) = (r as CreateRequest.Conv).client.agents()
