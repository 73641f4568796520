/*
 * Pairs one AGSProject with one AGSConversation as a single data-class value.
 */
package com.selvalio.ags.ui.chat

import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject

data class SwitchItem(val project: AGSProject, val conv: AGSConversation)
