/*
 * Holds fixed composable lambdas for the file viewer screen as properties of one object, so each
 * lambda is created once when the object initializes and is then shared by every caller. Three are
 * button labels, three are 22 dp action icons, two choose the sidebar icon state and two are rows
 * for a lazy list. None takes parameters or reads state, so each can be passed directly into a
 * slot such as text, icon or item content.
 */
package com.selvalio.ags.ui.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvalio.ags.ui.theme.AgsColors

internal object ComposableSingletonsFileViewerScreen {
    val copySourcePathLabel: @Composable () -> Unit = @Composable {
        Text("Chép đường dẫn tệp gốc")
    }

    val copyHttpLinkLabel: @Composable () -> Unit = @Composable {
        Text("Chép link http")
    }

    val copyContentLabel: @Composable () -> Unit = @Composable {
        Text("Chép nội dung / tệp")
    }

    /**
     * The copy and share icons are tinted white, while the close icon uses AgsColors.red. All
     * three set contentDescription to null, so screen readers skip them and any spoken label must
     * come from the enclosing element.
     */
    val copyIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }

    val shareIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }

    val closeIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = AgsColors.red,
        )
    }

    /**
     * This and [sidebarIconOpen] differ only in the Boolean passed to PanelSidebarIcon.
     */
    val sidebarIconClosed: @Composable () -> Unit = @Composable {
        PanelSidebarIcon(false)
    }

    /**
     * The LazyItemScope receiver means this row and recentCapNote fit only where lazy list item
     * content is expected. This one centers an 18 dp spinner in a full-width row padded by 10 dp.
     */
    val loadingMoreRow: @Composable LazyItemScope.() -> Unit = @Composable {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        }
    }

    /**
     * The text states a 50-file limit, but nothing here enforces it, so the number must be kept in
     * step with whatever code trims the list.
     */
    val recentCapNote: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            text = "Chỉ hiện 50 tệp gần nhất",
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            color = Color.White.copy(alpha = 0.45f),
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )
    }

    /**
     * This is the open-state counterpart that passes true.
     */
    val sidebarIconOpen: @Composable () -> Unit = @Composable {
        PanelSidebarIcon(true)
    }
}
