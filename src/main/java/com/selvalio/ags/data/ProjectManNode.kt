package com.selvalio.ags.data

/**
 * Flat and orphan project nodes use key "p:<id>", no parent, depth 0.
 */
data class ProjectManNode(
    val key: String,
    val isProject: Boolean,
    val rawId: Int,
    val title: String,
    val parentKey: String?,
    val depth: Int,
    val hasChildren: Boolean,
    val projectId: Int? = null,   // cho chat node: projectID sở hữu
    val agentId: String? = null,  // cho chat node: agentID
)
