package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun HopSuaChu(m: AgsvSuaCloud, canh: Int, pt: PhanTuUI) {
    // With nothing selected, the dialog clears its own open flag and draws nothing.
    val id = pt.sel ?: run { pt.suaChu = false; return }
    // Keyed on id so that choosing another item reloads its text instead of keeping the previous
    // draft. A missing item is read as an empty JSONObject.
    val dangHienTai = remember(id) {
        mutableStateOf(AgsvItem.s(itemCua(m, canh, id) ?: JSONObject(), "t"))
    }
    // Only Lưu sends the edit, as a "text.set" command for this id. Dismissing or Đóng just closes
    // it.
    AlertDialog(onDismissRequest = { pt.suaChu = false },
        confirmButton = {
            TextButton(onClick = {
                m.lenh.guiLenh(listOf(AgsvLenhUI("text.set", id, listOf("t:${dangHienTai.value}"))))
                pt.suaChu = false
            }) { Text("Lưu") }
        },
        dismissButton = {
            TextButton(onClick = { pt.suaChu = false }) { Text("Đóng") }
        },
        containerColor = Color(0xFF2C2C2E),
        title = { Text("Chữ", color = Color.White, fontSize = 16.sp) },
        text = {
            Box(Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF1C1C1E)).padding(8.dp))
            {
                // Box stacks its children, so this placeholder sits under the field and shows only
                // while the text is empty.
                if (dangHienTai.value.isEmpty()) Text("Chữ", color = PTer, fontSize = 15.sp)
                BasicTextField(value = dangHienTai.value,
                    onValueChange = { dangHienTai.value = it },
                    modifier = Modifier.fillMaxWidth().testTag("sua-chu-o"),
                    textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                    cursorBrush = SolidColor(PXanh))
            }
        }, modifier = Modifier.testTag("sua-hop-chu"))
}

private val PTer = Color(0x4DEBEBF5)
private val PXanh = Color(0xFF0A84FF)
