/*
 * Holds ready-made composable lambdas for a sheet that shows a knowledge tree, its search results
 * and its entries. The LazyItemScope rows fill lazy-list item slots with a spinner row or a
 * one-line message. They cover the loading and empty states of the tree and the entries, and the
 * searching and no-match states of search. The plain lambdas come in label and icon pairs for
 * branch actions: copy path, add child, rename, settings, move and delete. Because they are vals
 * in an object, the same lambda instances are reused on every recomposition instead of being built
 * again.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvalio.ags.ui.theme.AgsColors

object ComposableSingletonsMemoryTreeSheet {
    /**
     * Spacing steps down across the three spinner rows: this tree row uses an 18dp spinner with
     * 12dp padding, search uses 14dp with 10dp, and entries use 14dp with 8dp.
     */
    internal val treeLoadingRow: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Sec,
                strokeWidth = 2.dp,
            )
            // The two leading spaces in the text make the gap after the spinner, since no Spacer
            // sits between them.
            Text("  Đang tải cây tri thức…", color = Sec, fontSize = 16.sp)
        }
    }

    /**
     * Keeps the 12dp vertical padding of the tree loading row and shows a single grey-style line
     * with no spinner.
     */
    internal val emptyTreeRow: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Kho tri thức chưa có nhánh nào.",
            modifier = Modifier.padding(vertical = 12.dp),
            color = Sec,
            fontSize = 16.sp,
        )
    }

    internal val searchingRow: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = Sec,
                strokeWidth = 2.dp,
            )
            // Uses the same leading-space gap after the spinner as the other loading rows.
            Text("  Đang tìm…", color = Sec, fontSize = 16.sp)
        }
    }

    internal val noSearchMatchRow: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Không thấy gì khớp.",
            modifier = Modifier.padding(vertical = 10.dp),
            color = Sec,
            fontSize = 16.sp,
        )
    }

    internal val copyBranchPathLabel: @Composable () -> Unit = {
        Text("Chép đường dẫn nhánh")
    }

    /**
     * A null contentDescription makes accessibility services skip the icon, so only text supplied
     * alongside it is announced.
     */
    internal val copyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
        )
    }

    internal val addChildBranchLabel: @Composable () -> Unit = {
        Text("Thêm nhánh con")
    }

    internal val addIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
        )
    }

    internal val renameLabel: @Composable () -> Unit = {
        Text("Đổi tên")
    }

    internal val editIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = null,
        )
    }

    internal val branchSettingsLabel: @Composable () -> Unit = {
        Text("Cấu hình nhánh")
    }

    internal val tuneIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Tune,
            contentDescription = null,
        )
    }

    internal val moveLabel: @Composable () -> Unit = {
        Text("Di chuyển…")
    }

    internal val swapVertIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.SwapVert,
            contentDescription = null,
        )
    }

    /**
     * Only the delete pair sets a colour, AgsColors.red, on both its label and its icon tint;
     * every other pair keeps the default colours.
     */
    internal val deleteBranchLabel: @Composable () -> Unit = {
        Text(text = "Xoá nhánh", color = AgsColors.red)
    }

    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = null,
            tint = AgsColors.red,
        )
    }

    /**
     * Entry rows use the tightest spacing of the list states, 8dp vertical padding.
     */
    internal val entriesLoadingRow: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = Sec,
                strokeWidth = 2.dp,
            )
            Text("  Đang tải…", color = Sec, fontSize = 16.sp)
        }
    }

    /**
     * Shares the 8dp padding of the entry loading row.
     */
    internal val noEntriesRow: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Chưa có bản ghi.",
            modifier = Modifier.padding(vertical = 8.dp),
            color = Sec,
            fontSize = 16.sp,
        )
    }
}
