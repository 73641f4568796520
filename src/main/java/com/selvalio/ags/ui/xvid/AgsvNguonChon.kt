package com.selvalio.ags.ui.xvid

import android.net.Uri

/** 1 nguồn đã chọn: uri và có phải video hay không. */
data class AgsvNguonChon(val uri: Uri, val video: Boolean)
