/*
 * Creates an AGSProject through the request's client, named by the trimmed current name.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState

import com.selvalio.ags.data.AGSProject

/**
 * Request must be CreateRequest.Project, or the cast throws ClassCastException.
 */
internal fun createSheetProject(
    request: CreateRequest,
    nameState: () -> String
): AGSProject = (request as CreateRequest.Project).client.createProject(nameState().trim())
