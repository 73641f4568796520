/*
 * Returns the client's running ids, or an empty set whenever that call throws.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.net.HostClient

suspend fun loadRunningIds(client: HostClient): Set<Int> = runCatching { client.runningIds() }.getOrElse { emptySet() }
