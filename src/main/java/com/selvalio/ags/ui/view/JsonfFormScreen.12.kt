package com.selvalio.ags.ui.view

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget

// Lays out the field's gallery options as a horizontal carousel or as a grid of at most two columns.
@Composable
private fun GalleryView(
    f: FormField, pickedSet: Set<String>, session: AGSSession, target: ConvTarget, formPath: String,
    playingCard: String?, onPlaying: (String?) -> Unit, onToggle: (String) -> Unit,
) {
    @Composable
    fun card(i: Int, mod: Modifier) {
        val o = f.gallery[i]
        // The key combines field name and index, so exactly one card across the form matches
        // playingCard; starting a card replaces the key and stopping sends null.
        val cardKey = "${f.name}#$i"
        // The callbacks are remembered per key so recompositions pass the card the same lambda
        // instances.
        GalleryCard(
            o,
            o.value in pickedSet,
            f.multi,
            mediaSource(o.image, formPath, f.name, i, "image"),
            o.video?.let { mediaSource(it, formPath, f.name, i, "video") },
            session,
            target,
            playingCard == cardKey,
            remember(onPlaying, cardKey) { { on: Boolean -> onPlaying(if (on) cardKey else null) } },
            remember(onToggle, o) { { onToggle(o.value) } },
            mod,
        )
    }

    if (f.layout == "carousel") {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cards get a fixed width because the scrolling row has no bounded width to divide by
            // weight.
            f.gallery.indices.forEach { i ->
                card(i, Modifier.width(260.dp))
            }
        }
    } else {
        // f.cols must be at least 1, since chunked throws on a non-positive size.
        val cols = minOf(f.cols, 2)
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            // With 5 options and 2 columns the rows are [0,1], [2,3], [4].
            f.gallery.indices.chunked(cols).forEach { rowIdx ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowIdx.forEach { i ->
                        card(
                            i,
                            Modifier.weight(1f),
                        )
                    }
                    // Pad a short last row so its cards keep the column width.
                    repeat(cols - rowIdx.size) { Box(Modifier.weight(1f)) }
                }
            }
        }
    }
}
