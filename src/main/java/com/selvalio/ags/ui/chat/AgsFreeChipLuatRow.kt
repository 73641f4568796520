/*
 * Lays out one rule as a full-width row: the text on the left, then delete and edit buttons, with
 * a faint divider below. The caller supplies the text, the flag and both click callbacks.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Một dòng luật; luật hệ thống bị làm mờ và khoá nút xoá/sửa. */
@Composable
private fun LuatRow(text: String, hethong: Boolean, onXoa: () -> Unit, onSua: () -> Unit) {
  Column(modifier = Modifier.fillMaxWidth()) {
    // Opacity is set on the Row, so text and buttons dim together, while the divider below keeps
    // full strength.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 14.dp, vertical = 4.dp)
        .alpha(if (hethong) 0.45f else 1f),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Weight 1f lets the text take the width left after both buttons, so long rules wrap instead
      // of pushing the buttons away.
      Text(text, modifier = Modifier.weight(1f), color = Color.White, fontSize = 13.sp)
      // Every row reuses the same test tag, so tests with several rules find several matching
      // nodes.
      TextButton(
        onClick = onXoa,
        modifier = Modifier.testTag("nut-xoa-luat-ags-free"),
        enabled = !hethong,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
      ) {
        Text("Xoá")
      }
      TextButton(
        onClick = onSua,
        modifier = Modifier.testTag("nut-sua-luat-ags-free"),
        enabled = !hethong,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
      ) {
        Text("Sửa")
      }
    }
    // The divider is outside the dimmed Row, so it looks the same for system rules.
    HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
  }
}
