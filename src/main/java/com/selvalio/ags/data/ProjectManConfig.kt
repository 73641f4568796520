package com.selvalio.ags.data

/**
 * Project-manager view config. Default layout is TREE.
 */
data class ProjectManConfig(
    val layout: Layout = Layout.TREE,
    val convs: Boolean = false,
) { enum class Layout { FLAT, TREE } }
