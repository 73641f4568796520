/*
 * Keeps the fixed parts of a report sheet as composable lambdas held in an object, so each is
 * created once and can be passed around as a value. The ask bar and the new-report button drive
 * the flow only through shared flags on BugReport. Choosing a kind clears asking and sets
 * composing. Closing clears asking and calls clearScreen. Starting a report calls clearScreen
 * before setting composing. The remaining lambdas take no input and write nothing; they are
 * headers, a loading line, an empty-list line and a swipe background for a lazy list.
 */
package com.selvalio.ags.ui.diag

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsDiagSheetKt {

    // Bar asking which kind of report to write, with a close button at the end.
    internal val askBar: @Composable AnimatedVisibilityScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(8.dp)
                .background(Color(0.66f, 0.96f, 0.24f)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each entry of DiagText.ASK is destructured into loai, which is stored when the entry
            // is picked, and nhan, which is shown as its label.
            DiagText.ASK.forEachIndexed { index, (loai, nhan) ->
                if (index > 0) {
                    // The divider is drawn only before entries after the first, so three entries
                    // get two dividers and neither edge of the row gets one.
                    Box(
                        Modifier
                            .width(1.dp)
                            .height(26.dp)
                            .background(Color.Black.copy(alpha = 0.25f))
                    )
                }
                // weight(1f) splits the width left over after the 46 dp close button evenly across
                // the entries, and heightIn keeps each at least 48 dp tall as a touch target.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .clickable {
                            // All three writes happen in one click handler, so the sheet goes from
                            // asking straight to composing with the chosen kind already recorded.
                            BugReport.loaiChon = loai
                            BugReport.asking = false
                            BugReport.composing = true
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(nhan, color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            Box(
                modifier = Modifier
                    .width(46.dp)
                    .height(48.dp)
                    .clickable {
                        // Closing only leaves the asking state and, unlike picking an entry, does
                        // not set composing before clearScreen runs.
                        BugReport.asking = false
                        BugReport.clearScreen()
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "\u0110\u00f3ng",
                    modifier = Modifier.size(18.dp),
                    tint = Color.Black
                )
            }
        }
    }

    // Button that starts a new report.
    internal val newReportButton: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Fill)
                .clickable {
                    // clearScreen runs first, so composing, assigned afterwards, ends up true
                    // whatever clearScreen resets.
                    BugReport.clearScreen()
                    BugReport.composing = true
                }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Icon(Icons.Default.Send, contentDescription = null, modifier = Modifier.size(18.dp), tint = Blue)
            // The label switches while sendingCount is above zero, but nothing here disables the
            // click in that state, so a new report can still be started.
            Text(
                if (BugReport.sendingCount > 0) "\u0110ang g\u1eedi\u2026" else "G\u1eedi \u00fd ki\u1ebfn m\u1edbi",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    /**
     * The LazyItemScope receiver lets these lambdas be passed directly as item content in a lazy
     * list.
     */
    internal val pendingHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            "G\u1eecI H\u1eceNG (CH\u1ec8 TR\u00caN M\u00c1Y N\u00c0Y)",
            Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            color = Sec,
            fontSize = 13.sp
        )
    }

    internal val sentHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u0110\u00c3 G\u1eecI",
            Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            color = Sec,
            fontSize = 13.sp
        )
    }

    internal val loadingText: @Composable LazyItemScope.() -> Unit = {
        Text("\u0110ang t\u1ea3i\u2026", Modifier.padding(16.dp), color = Sec)
    }

    internal val emptySentText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Ch\u01b0a g\u1eedi \u00fd ki\u1ebfn n\u00e0o.",
            Modifier.padding(16.dp),
            color = Sec,
            fontSize = 16.sp
        )
    }

    // Red background with a delete icon shown while swiping a sent report away.
    internal val swipeDeleteBackground: @Composable RowScope.() -> Unit = {
        Box(
            Modifier
                .fillMaxWidth()
                .height(60.dp)
                .background(Color(0xFFFF3B30))
                .padding(end = 20.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            // The icon sits near the trailing edge because the box aligns its content to CenterEnd
            // with 20 dp of end padding, inside a fixed 60 dp height.
            Icon(Icons.Default.Delete, contentDescription = "Xo\u00e1", tint = Color.White)
        }
    }
}
