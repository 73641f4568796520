/*
 * Renders the per-note menu entries: pin or unpin, edit and delete, then an "AI" heading over
 * re-extract, summary and tags. The class is itself a composable lambda over ColumnScope, so it
 * can be passed directly as a dropdown's content; the ColumnScope argument goes unused. Every
 * entry's click first writes false to the shared menuDelegate state, closing the menu that owns
 * it, and then hands the held note to the matching callback. Click lambdas are remembered, keyed
 * on the state, the callback and the note, so recomposition reuses them until one of those
 * changes.
 */
package com.selvalio.ags.ui.view

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShortText
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvalio.ags.R
import com.selvalio.ags.net.QNoteFull
import com.selvalio.ags.ui.theme.AgsColors

/**
 * menuDelegate is the open flag of the surrounding menu; this class only ever sets it to false and
 * never opens it.
 */
internal class NoteListDropdownContent (
    private val menuDelegate: MutableState<Boolean>,
    private val onPin: (QNoteFull) -> Unit,
    private val n: QNoteFull,
    private val onEdit: (QNoteFull) -> Unit,
    private val onDelete: (QNoteFull) -> Unit,
    private val onReExtract: (QNoteFull) -> Unit,
    private val onSummary: (QNoteFull) -> Unit,
    private val onTags: (QNoteFull) -> Unit) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        dropdownMenu: ColumnScope
    ) {
        // The menu is dismissed before onPin runs, so the callback always sees it closed; the same
        // close-then-act order holds for every entry below.
        DropdownMenuItem(
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Icons pass a null content description, leaving the adjacent text as the
                    // entry's only label for accessibility services.
                    Icon(Icons.Default.PushPin, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    // A pinned note offers unpin; any other note offers the pin action.
                    Text(
                        if (n.pinned) stringResource(R.string.note_unpin) else stringResource(
                            R.string.note_pin
                        )
                    )
                }
            },
            onClick = remember( menuDelegate,onPin,n ) { { menuDelegate.value = false; onPin(n) } },
        )
        DropdownMenuItem(
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Edit, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.cmd_edit))
                }
            },
            onClick = remember( menuDelegate,onEdit,n ) { { menuDelegate.value = false; onEdit(n) } },
        )
        // Delete is the only entry tinted red in both icon and label, and the only one whose click
        // goes through startDelete with onDelete and the note instead of calling the callback
        // directly.
        DropdownMenuItem(
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.DeleteOutline,
                        null,
                        tint = AgsColors.red,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        stringResource(R.string.cmd_delete),
                        color = AgsColors.red
                    )
                }
            },
            onClick = remember( menuDelegate,onDelete,n ) { { menuDelegate.value = false; startDelete(onDelete, n) } },
        )
        // A plain Text, not a DropdownMenuItem, so it takes no clicks; its smaller
        // secondary-colored type marks it as a heading over the AI entries that follow.
        Text(
            "AI",
            color = AgsColors.secondaryLabel,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
        )
        // Unlike the other entries, this label is a literal string rather than a string resource,
        // so it is not localized.
        DropdownMenuItem(
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.AutoAwesome, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Re-extract")
                }
            },
            onClick = remember( menuDelegate,onReExtract,n ) { { menuDelegate.value = false; onReExtract(n) } },
        )
        DropdownMenuItem(
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The auto-mirrored icon flips horizontally in right-to-left layouts, which
                    // the other icons here do not.
                    Icon(Icons.AutoMirrored.Filled.ShortText, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.cmd_summary))
                }
            },
            onClick = remember( menuDelegate,onSummary,n ) { { menuDelegate.value = false; onSummary(n) } },
        )
        // Tags is the last entry, shown under the same "AI" heading as re-extract and summary.
        DropdownMenuItem(
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Label, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.cmd_tags))
                }
            },
            onClick = remember( menuDelegate,onTags,n ) { { menuDelegate.value = false; onTags(n) } },
        )
    }

}
