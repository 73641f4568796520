package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.RecentChat

/** A keyed, named group of recent chats. */
internal data class G(val key: String, val name: String, val list: List<RecentChat>)
