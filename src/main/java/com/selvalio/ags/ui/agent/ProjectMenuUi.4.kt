package com.selvalio.ags.ui.agent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.ui.theme.AgsColors

// Footer under a project that offers buttons to add a chat or a sub-project.
@Composable
fun ProjectFooterAdd(projectName: String, onAddChat: () -> Unit, onAddSub: () -> Unit) {
  Column(
    Modifier.fillMaxWidth()
      .testTag("khối thêm cuộc chat / dự án con cuối dự án")
      .treeBranch(true)
      .padding(start = (12 + 14).dp, top = 6.dp, end = 16.dp, bottom = 6.dp)
  ) {
    // One line with an ellipsis keeps a long project name from wrapping and pushing the buttons
    // down.
    Text(
      text = "Dự án $projectName",
      modifier =
        Modifier.padding(horizontal = 4.dp).testTag("tiêu đề tên dự án trong khối thêm cuối dự án"),
      color = Color.White.copy(alpha = 0.65f),
      fontSize = 12.sp,
      fontWeight = FontWeight.SemiBold,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1
    )

    Row(
      verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
      // Local helper so both buttons share the same 34dp height and text style. It is called
      // inside the Row, so each Box becomes a Row child spaced 12dp apart.
      @Composable
      fun Btn(text: String, name: String, onClick: () -> Unit) {
        // clickable comes before padding, so the 4dp horizontal padding lies inside the touch
        // area.
        Box(
          modifier =
            Modifier.height(34.dp)
              .testTag(name)
              .clickable(onClick = onClick)
              .padding(horizontal = 4.dp),
          contentAlignment = Alignment.Center
        ) {
          Text(
            text = text,
            color = AgsColors.blue,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
          )
        }
      }

      // Each button gets its own test tag, so UI tests can tell the two apart.
      Btn("+Chat", "nút +Chat / Thêm cuộc chat ở cuối dự án", onAddChat)
      Btn("+Dự án con", "nút +Dự án con / Thêm dự án con ở cuối dự án", onAddSub)
    }
  }
}
