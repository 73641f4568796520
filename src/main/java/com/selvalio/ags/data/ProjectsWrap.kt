/*
 * Serializable holder for a nullable project list, defaulting to null.
 */
package com.selvalio.ags.data

import kotlinx.serialization.Serializable

@Serializable data class ProjectsWrap(val projects: List<AGSProject>? = null)
