package com.selvalio.ags.ui.agent

/** Lambda that returns null for any item. */
internal val RecentTabItemsKeyNull: (Any?) -> Any? = { null }
