package com.selvalio.ags.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun TopicDetail(model: MemoryTreeModel, id: String) {
    val topic = model.topic(id)
    if (topic == null) {
        Text("Không tìm thấy nhánh.", color = Sec, fontSize = 16.sp);
        return
    }
    // Keyed on id, so opening another topic resets the view to the summary tab.
    val tab = remember(id) { mutableStateOf(0) }
    // Read once per composition. The snap!! below depends on this check.
    val hasSnap = topic.snap != null
    Column(Modifier.fillMaxSize()) {
        Text(
            topic.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        )
        Row(Modifier.padding(bottom = 8.dp)) {
            listOf("Bản tóm", "Bản ghi").forEachIndexed { i, t ->
                Text(
                    t, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    color = Color.White.copy(alpha = if (tab.value == i) 1f else 0.5f),
                    modifier = Modifier
                        .clickable { tab.value = i }
                        .background(
                            if (tab.value == i) Color.White.copy(alpha = 0.1f) else Color.Transparent,
                            RoundedCornerShape(999.dp)
                        )
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                )
            }
        }
        // Starts null and is set when an entry row is tapped. It has no key, so it survives a
        // change of id.
        val entry = remember { mutableStateOf<MemEntry?>(null) }
        val scope = rememberCoroutineScope()
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp)
        ) {
            // Tab content goes straight into this LazyColumn rather than a nested scroller, so
            // summary and entries scroll as one list.
            topicDetailContent(model, topic, tab, hasSnap, entry, scope)
        }
    }
}

internal val Sec = Color(0xFF8E8E93)

private fun LazyListScope.topicDetailContent(
    model: MemoryTreeModel,
    topic: MemTopic,
    tab: androidx.compose.runtime.MutableState<Int>,
    hasSnap: Boolean,
    entry: androidx.compose.runtime.MutableState<MemEntry?>,
    scope: kotlinx.coroutines.CoroutineScope
) {
    // Tab 0 is the summary. Any other value shows the entries.
    if (tab.value == 0) {
        // BẢN TÓM
        item {
            if (hasSnap) {
                SelectionContainer {
                    Text(
                        topic.snap!!,
                        color = Color.White,
                        fontSize = 16.sp,
                        modifier = Modifier.padding(vertical = 8.dp)
                    )
                }
            } else {
                Text(
                    "Nhánh này chưa có bản tóm.",
                    color = Sec,
                    fontSize = 16.sp,
                    modifier = Modifier.padding(vertical = 12.dp)
                )
            }
        }
    } else {
        // BẢN GHI — đổ thẳng vào LazyColumn ngoài
        val rows = model.entries[topic.id].orEmpty()
        val loading = topic.id in model.entryLoading
        item {
            // The count appears only when positive. For example, 5 gives "Bản ghi · 5", and 0
            // gives the bare label.
            Text(
                "Bản ghi" + if (model.count(topic) > 0) " · ${model.count(topic)}" else "",
                color = Sec,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
            )
        }
        // Placeholders appear only while the list is empty. Once rows exist, a later load shows no
        // spinner.
        if (rows.isEmpty() && loading) item { Loading() }
        if (rows.isEmpty() && !loading) item { Empty("Chưa có bản ghi nào.") }
        // Rows are keyed by entry id so already-shown rows keep their identity when another page
        // is appended. LazyColumn throws if two entries share an id.
        items(rows, key = { it.id }) { e ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable { entry.value = e }
                    .padding(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row {
                    // The date and its spacer are dropped together when the date is empty.
                    if (e.date.isNotEmpty()) {
                        Text("📅 ${e.date}", color = Sec, fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold);
                        Spacer(Modifier.width(8.dp))
                    }
                    e.by?.let { Text(it, color = GoldC, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                    if (e.role == "generator") {
                        Spacer(Modifier.width(8.dp)); Text("🤖 Quán tóm hộ", color = Sec, fontSize = 12.sp)
                    }
                }
                if (e.quote.isNotEmpty()) Text(
                    "📌 \"${e.quote}\"",
                    color = Sec,
                    fontSize = 14.sp,
                    fontStyle = FontStyle.Italic,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Text(e.text, color = Color.White, fontSize = 16.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            HorizontalDivider()
        }
        // A non-null cursor for this topic means older entries remain. Null hides the button,
        // which also covers a topic never loaded.
        if (model.nextBefore[topic.id] != null) {
            item {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp), contentAlignment = Alignment.Center
                ) {
                    // Remembered per scope, model and topic so clickable gets the same lambda
                    // across recompositions.
                    val onLoadMore = remember(scope, model, topic) { { loadMore(scope, model, topic) } }
                    Text("Xem thêm", color = com.selvalio.ags.ui.theme.AgsColors.blue, fontSize = 17.sp,
                        modifier = Modifier
                            .clickable(onClick = onLoadMore)
                            .padding(8.dp))
                }
            }
        }
    }
}
