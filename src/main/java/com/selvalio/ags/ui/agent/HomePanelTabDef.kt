package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.ConvTarget

/** Một tab của HomePanel. */
data class TabDef(
    val key: String,
    val label: String,
    val os: String?,
    val target: ConvTarget,
    val removable: Boolean,
)
