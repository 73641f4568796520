/*
 * Shows a bottom sheet that edits a note either as one free text or as a list of typed blocks, and
 * names each block kind for its section heading. The sheet copies the note's text and blocks into
 * local Compose state once, and every edit changes only those copies. Tapping "Lưu" passes one
 * copy to onSave: the block list with null text for block notes, or the text with null blocks
 * otherwise. "Thôi" and the sheet's own dismissal call onDismiss and save nothing. Field draws
 * each edit box and keeps no state of its own.
 */
package com.selvalio.ags.ui.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.net.QNBlock
import com.selvalio.ags.net.QNoteFull
import com.selvalio.ags.ui.theme.DarkDialogBars
import com.selvalio.ags.ui.theme.dialogNavPadding

/**
 * The when has no else branch, so each new block kind needs a heading here.
 */
fun blockSectionLabel(b: QNBlock): String =
    when (b.kind) {
        QNBlock.Kind.TEXT -> "Chữ"
        QNBlock.Kind.AUDIO -> "Ghi âm — chép lời"
        QNBlock.Kind.IMAGE -> "Ảnh — mô tả"
        QNBlock.Kind.VIDEO -> "Video — tóm tắt"
    }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoteBlocksEditSheet(
    note: QNoteFull,
    onSave: (String?, List<QNBlock>?) -> Unit,
    onDismiss: () -> Unit
) {
    // Both copies are remembered without keys, so they are seeded only on first composition and
    // keep their edits if a different note is later passed in.
    var text by remember { mutableStateOf(note.text) }
    val blocks = remember { mutableStateListOf<QNBlock>().apply { addAll(note.blocks) } }
    // Skipping the partial state opens the sheet straight at full height.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        containerColor = Color(0xFF1C1C1E),
    ) {
        // Gets the same dark colour as the sheet container, as an Int.
        DarkDialogBars(0xFF1C1C1E.toInt())
        Column(
            Modifier
                .fillMaxWidth()
                .dialogNavPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Thôi",
                    modifier = Modifier.clickable(onClick = onDismiss).padding(4.dp),
                    color = Color(0xFF0A84FF),
                    fontSize = 17.sp
                )
                Text(
                    "Sửa ghi chú",
                    Modifier.weight(1f),
                    Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                // Block notes save the edited block list; plain notes save the edited text.
                val onSaveClick = remember(note, onSave) {
                    {
                        // The list is copied with toList when the button is tapped, so later edits
                        // in the sheet can't change what onSave received.
                        if (note.useBlocks) {
                            onSave(null, blocks.toList())
                        } else {
                            onSave(text, null)
                        }
                    }
                }
                Text(
                    "Lưu",
                    modifier = Modifier
                        .clickable(onClick = onSaveClick)
                        .padding(4.dp),
                    color = Color(0xFF0A84FF),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // Height is capped at 480dp so long content scrolls inside the sheet and the header
            // row stays in view.
            Column(
                Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (note.useBlocks) {
                    // Raw blocks get no field but stay in the list and are saved unchanged.
                    // Because i counts them too, blocks[i] still points at the right element.
                    blocks.forEachIndexed { i, block ->
                        if (block.isRaw) return@forEachIndexed
                        val label = blockSectionLabel(block)
                        Text(
                            label.uppercase(),
                            color = Color(0x99EBEBF5),
                            fontSize = 13.sp,
                        )
                        // Media blocks edit their transcript and all other blocks edit their text,
                        // matching the field the change handler writes.
                        val blockText = when {
                            block.isMedia -> block.transcript
                            else -> block.text
                        }
                        // Each edit puts a new copy at blocks[i], which changes the key and
                        // rebuilds the handler from the latest block. Typing "a" then "ab" copies
                        // from the block that already holds "a".
                        val onChange = remember(i, block) {
                            { value: String ->
                                blocks[i] = when {
                                    block.isMedia -> block.copy(transcript = value)
                                    else -> block.copy(text = value)
                                }
                            }
                        }
                        // Media fields start at 2 lines (44dp) and text fields at 3 (66dp).
                        Field(
                            blockText,
                            hint = if (block.isMedia) "Chữ bóc ra" else "Nội dung",
                            minLines = if (block.isMedia) 2 else 3,
                            onChange = onChange
                        )
                    }
                } else {
                    val noteText = text
                    // A key isn't needed because the handler only writes the shared text state.
                    val onChange = remember { { value: String -> text = value } }
                    // The empty hint means no placeholder is shown, and 8 lines give a 176dp
                    // minimum height.
                    Field(noteText, "", 8, onChange)
                }
            }
        }
    }
}

/**
 * The field is controlled: it shows value and reports each change through onChange. If the caller
 * doesn't write the change back, typing has no visible effect.
 */
@Composable
private fun Field(value: String, hint: String, minLines: Int, onChange: (String) -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .padding(12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Placeholder shown only while the field is empty.
        if (value.isEmpty() && hint.isNotEmpty()) {
            Text(hint, color = Color.White.copy(alpha = 0.35f), fontSize = 16.sp)
        }
        // Drawn after the hint in the same Box, so the placeholder sits under the cursor. Minimum
        // height is minLines times 22dp.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = (minLines * 22).dp),
            textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
            cursorBrush = SolidColor(Color.White),
        )
    }
}
