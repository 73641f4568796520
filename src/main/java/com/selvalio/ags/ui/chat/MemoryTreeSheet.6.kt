package com.selvalio.ags.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.ui.theme.dialogStatusPadding

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TopicDetail(
    model: MemoryTreeModel,
    topic: MemTopic,
    onBack: () -> Unit,
    onToast: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Opens on the entry list (index 1) when snap is null or empty, otherwise on the summary. The
    // remember has no key, so the chosen tab carries over if a different topic is passed to the
    // same instance.
    var tab by remember { mutableStateOf(if (topic.snap.isNullOrEmpty()) 1 else 0) }
    var openEntry by remember { mutableStateOf<MemEntry?>(null) }
    // Keyed on topic.id, so entries load once per topic rather than on every recomposition.
    LaunchedEffect(topic.id) { model.loadEntries(topic) }
    Column(Modifier.fillMaxSize().dialogStatusPadding()) {
        Box(Modifier.fillMaxWidth().height(48.dp)) {
            Icon(
                Icons.Default.ArrowBack, "Quay lại", tint = AgsColors.blue,
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 16.dp).size(24.dp)
                    .clickable { onBack() })
            // The 72dp padding on both sides keeps the centred title clear of the back icon (16dp
            // inset plus 24dp wide) and keeps it centred.
            Text(
                topic.name, color = Color.White,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 72.dp))
        }
        // List order fixes the tab values: 0 is the summary and 1 is all entries, which the
        // initial tab choice relies on.
        val snapOpts = listOf("Tóm tắt", "Tất cả bản ghi")
        SingleChoiceSegmentedButtonRow(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            snapOpts.forEachIndexed { i, it ->
                SegmentedButton(
                    selected = tab == i, onClick = { tab = i },
                    shape = SegmentedButtonDefaults.itemShape(i, snapOpts.size),
                    label = { Text(it) },
                )
            }
        }
        // weight(1f) gives the list only the height left after the 48dp header and the segmented
        // row.
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp)) {
            topicList(model, topic, tab, !topic.snap.isNullOrEmpty(), { openEntry = it }, scope, this)
        }
    }
    // Dialog showing the opened entry, closed with "Đóng".
    openEntry?.let { e ->
        FormDialog("#${e.id}", { openEntry = null }, "Đóng") {
            entryContent(e, ctx, onToast)
        }
    }
}
