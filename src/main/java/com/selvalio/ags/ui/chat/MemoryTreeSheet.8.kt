package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.ui.theme.AgsColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Chạy tác vụ của chủ đề trong một coroutine của [scope]. */
private fun launchTopicAction(scope: CoroutineScope, model: MemoryTreeModel, topic: MemTopic) {
  // Returns at once without waiting; the work is cancelled if the scope is.
  scope.launch { runTopicAction(model, topic) }
}

/** Một bản ghi: nút copy ở góc trên-phải, prompt đậm trắng, câu trả lời selectable. */
@Composable
private fun topicEntry(
  e: MemEntry,
  ctx: Context,
  onToast: (String) -> Unit,
) {
  // Góc trên-phải: nút copy, một chạm chép cả bản ghi "prompt\n\nanswer".
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.End,
    verticalAlignment = Alignment.Top,
  ) {
    Icon(
      imageVector = Icons.Default.ContentCopy,
      contentDescription = "Chép",
      modifier = Modifier.size(22.dp).clickable { copyEntry(ctx, e, onToast) },
      tint = AgsColors.blue,
    )
  }
  // prompt: đậm trắng; answer: selectable.
  e.prompt?.takeIf { it.isNotEmpty() }?.let {
    // An empty prompt is hidden here but still goes into the copied text.
    Text(
      it,
      color = androidx.compose.ui.graphics.Color.White,
      fontSize = 17.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }
  // Unlike the prompt, an empty answer is still shown.
  e.answer?.let { a ->
    SelectionContainer {
      Text(a, color = androidx.compose.ui.graphics.Color.White, fontSize = 16.sp)
    }
  }
}

/** Chép riêng một bản ghi ("prompt\n\nanswer") vào clipboard. */
private fun copyEntry(
  ctx: Context,
  e: MemEntry,
  onToast: (String) -> Unit,
) {
  // Null parts are dropped, so a null prompt copies just the answer ("a"), and both null copies an
  // empty string and still shows the toast. An empty prompt is kept, giving "\n\na".
  val text = listOfNotNull(e.prompt, e.answer).joinToString("\n\n")
  copyText(ctx, text)
  onToast("Đã chép bản ghi")
}
