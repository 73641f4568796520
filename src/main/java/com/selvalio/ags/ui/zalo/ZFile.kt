package com.selvalio.ags.ui.zalo

import android.net.Uri

/** A picked attachment: its Uri, display name and size in bytes. */
internal data class ZFile(val uri: Uri, val name: String, val size: Long)
