/*
 * Holds a confirmation prompt's title and message text together.
 */
package com.selvalio.ags.net

data class ModuleConfirmAsk(val title: String, val message: String)
