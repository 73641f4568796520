package com.selvalio.ags.ui.view

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

/** Kéo ô đang focus vào tầm nhìn 4 lần, mỗi lần cách 250ms. */
private suspend fun bringWhenFocused(req: BringIntoViewRequester) { repeat(4) { delay(250); req.bringIntoView() } }
