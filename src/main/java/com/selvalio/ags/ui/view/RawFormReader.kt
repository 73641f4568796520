/*
 * Reads the raw form text at the given path through the host client.
 */
package com.selvalio.ags.ui.view

import com.selvalio.ags.net.HostClient

internal fun readRawForm(client: HostClient, path: String): String = client.formRead(path)
