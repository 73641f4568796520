package com.selvalio.ags.data

// One page of UI queue items.
data class UIQueuePage(
    val items: List<UIQueueItem>,
    val nextBeforeId: String?,
    val supportsPaging: Boolean
)
