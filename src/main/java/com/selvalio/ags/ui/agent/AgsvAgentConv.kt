/*
 * Bundles one conversation's fields into a value compared by all four fields.
 */
package com.selvalio.ags.ui.agent

data class AgsvAgentConv(val may: String, val conv: Int, val title: String, val agentId: String)
