package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState

import com.selvalio.ags.data.AGSProject

/**
 * Request must be CreateRequest.Project, or the cast throws ClassCastException; name is trimmed
 * first.
 */
private suspend fun createSheetProject(
    request: CreateRequest,
    nameState: MutableState<String>
): AGSProject = (request as CreateRequest.Project).client.createProject(nameState.value.trim())
