package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PNenO = Color(0xFF1C1C1E)

/** Bottom sheet for renaming an element; saving sends an "item.name" command. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SheetDoiTen(m: AgsvSuaCloud, canh: Int, pt: PhanTuUI) {
    // Read once per composition, and the field below starts from this value. Because remember has
    // no key, a later change to the current name does not reset text the user already typed.
    val cu = tenHienTai(m, canh, pt)
    var ten by remember { mutableStateOf(cu) }
    val fr = remember { FocusRequester() }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Always closes the sheet. A command is sent only when the trimmed name is non-empty and
    // differs from the current one, so pressing Done on a blank or unchanged name just closes it.
    fun luu() {
        val t = ten.trim()
        if (t.isNotEmpty() && t != cu) {
            val s = pt.sel
            // The command targets the element's selector, or "canh[$canh]" when the element has
            // none.
            m.lenh.guiLenh(listOf(AgsvLenhUI("item.name", s ?: "canh[$canh]", listOf(t))))
        }
        pt.doiTen = false
    }

    ModalBottomSheet(
        onDismissRequest = { pt.doiTen = false },
        modifier = Modifier.testTag("xvid-ten-sheet"),
        sheetState = sheetState,
        containerColor = PNenO,
        dragHandle = null,
    ) {
        Column(
            Modifier.padding(start = 16.dp, end = 16.dp, bottom = 24.dp, top = 4.dp).imePadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Đổi tên phần tử", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("Tên hiện tại: $cu", fontSize = 12.sp, color = Color(0xFF555555))
            OutlinedTextField(
                value = ten,
                onValueChange = { ten = it },
                singleLine = true,
                label = { Text("Tên mới") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { luu() }),
                modifier = Modifier.fillMaxWidth().focusRequester(fr),
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    { pt.doiTen = false },
                    shape = RoundedCornerShape(10.dp), modifier = Modifier.weight(1f),
                    border = BorderStroke(1.dp, Color(0xFF9a3131)),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8a1a1a), contentColor = Color.White),
                ) { Text("HỦY") }
                // This repeats the check in luu(). The keyboard Done action ignores this flag, so
                // luu() keeps its own guard.
                Button(
                    { luu() }, shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.weight(1f),
                    enabled = ten.trim().isNotEmpty() && ten.trim() != cu,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF1f5fa9), disabledContainerColor = Color(0xFFd8e6f7),
                        contentColor = Color.White, disabledContentColor = Color.White.copy(alpha = 0.85f),
                    ),
                ) { Text("LƯU") }
            }
        }
        // Runs once when the sheet content is first composed. requestFocus throws if the requester
        // is not yet attached, so runCatching lets the sheet open without focus in that case.
        LaunchedEffect(Unit) { runCatching { fr.requestFocus() } }
    }
}
