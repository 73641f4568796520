/*
 * Keeps the Inbox list's fixed items as lambdas created once in an object, so each composition
 * reuses the same instances rather than building new ones.
 */
package com.selvalio.ags.ui.inbox

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the Inbox tab's list item lambdas: the title and the bottom spacer.
 */
internal object ComposableSingletonsInboxTab {
    /**
     * Takes no outside values, so its output is the same on every recomposition.
     */
    val inboxText: @Composable (LazyItemScope) -> Unit = { Text("Inbox", modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
    /**
     * 80 dp of empty height, drawn after whatever items come before it.
     */
    val inboxSpacer: @Composable (LazyItemScope) -> Unit = { Spacer(Modifier.height(80.dp)) }

}
