package com.selvalio.ags.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.ui.theme.DarkDialogBars
import com.selvalio.ags.ui.theme.dialogStatusPadding
import kotlinx.coroutines.launch

private val Sec = Color(0xFF8E8E93)

/**
 * Sheet toàn màn hình hiển thị cây bộ nhớ của nhánh chat: tìm kiếm, kéo để làm mới,
 * mở chi tiết topic. Back khi đang ở detail => quay về tree.
 */
@Composable
fun MemoryTreeSheet(
    model: MemoryTreeModel,
    canEdit: Boolean,
    onDismiss: () -> Unit,
    isTagBound: (MemTopic) -> Boolean,
    onOpenGain: (messageId: String) -> Unit,
) {
    // Mọi state được gán lại (`= X`) để snapshot báo cho reader; `expanded` là Set
    // bất biến, thay bằng Set mới mỗi lần đổi.
    var query by remember { mutableStateOf("") }
    var expanded by remember { mutableStateOf<Set<String>>(emptySet()) }
    var action by remember { mutableStateOf<TopicAction?>(null) } // ActionSheet đang mở
    var detail by remember { mutableStateOf<MemTopic?>(null) }    // topic đang xem chi tiết
    var toast by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Dialog(
        onDismissRequest = {
            // Back đang ở detail => pop về tree, KHÔNG close sheet.
            if (detail != null) detail = null else onDismiss()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Full-screen nền đen, thanh hệ thống tối.
        DarkDialogBars(android.graphics.Color.BLACK)
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Copy the delegated state into a local so the null check smart-casts and TopicDetail
            // gets a non-null topic.
            val d = detail
            // Detail replaces the whole tree view. The toast below sits outside this branch, so it
            // is drawn over both views.
            if (d != null) {
                TopicDetail(model = model, topic = d, onBack = { detail = null }, onToast = { toast = it })
            } else {
                Column(
                    modifier = Modifier.fillMaxSize().dialogStatusPadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Header: nút thêm nhánh gốc · tên nhánh · nút "Xong" ở PHẢI.
                    Box(Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.TopStart) {
                        Icon(
                            Icons.Filled.Add,
                            contentDescription = "Thêm nhánh gốc",
                            tint = AgsColors.blue,
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .padding(start = 16.dp)
                                .size(26.dp)
                                .clickable(enabled = canEdit) { action = TopicAction.AddChild(null) },
                        )
                        Text(
                            model.branchName,
                            color = Color.White,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                            modifier = Modifier.align(Alignment.Center).padding(horizontal = 72.dp),
                        )
                        Text(
                            "Xong",
                            color = AgsColors.blue,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.align(Alignment.CenterEnd).clickable(onClick = onDismiss)
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                        )
                    }
                    // Thanh tìm kiếm dạng pill xám #1C1C1E.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0xFF1C1C1E))
                            .padding(horizontal = 12.dp, vertical = 9.dp),
                    ) {
                        androidx.compose.foundation.text.BasicTextField(
                            value = query,
                            onValueChange = { query = it },
                            textStyle = androidx.compose.ui.text.TextStyle(
                                color = Color.White, fontSize = 16.sp),
                            cursorBrush = androidx.compose.ui.graphics.SolidColor(
                                Color.White),
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            decorationBox = { inner ->
                                if (query.isEmpty()) Text("Tìm trong bộ nhớ", color = Sec, fontSize = 16.sp)
                                inner()
                            },
                        )
                    }

                    // isRefreshing is always false, so the indicator never stays shown while the
                    // reload runs. The reload runs in the composition scope and is cancelled if
                    // the sheet leaves composition.
                    PullToRefreshBox(
                        isRefreshing = false,
                        onRefresh = {
                            scope.launch { model.refreshTopics() }
                            Unit
                        },
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                    ) {
                        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                            // Trạng thái đang tải / lỗi / rỗng.
                            if (model.loading && model.topics.isEmpty()) item { LoadingItem() }
                            // The error row can appear above topics that are already loaded.
                            model.error?.let { err -> item { Text(err, color = AgsColors.orange, fontSize = 16.sp, modifier = Modifier.padding(vertical = 12.dp)) } }
                            // The empty state is suppressed while loading or when an error is
                            // shown, so it never appears together with them.
                            if (model.error == null && !model.loading && model.topics.isEmpty()) item { EmptyItem() }

                            if (query.isNotEmpty()) {
                                if (model.searching) item { SearchingItem() }
                                // "No hits" shows only after the search has finished and the query
                                // has at least 2 characters. A 1-character query with no hits
                                // shows an empty list.
                                if (!model.searching && model.hits.isEmpty() && query.length >= 2)
                                    item { NoHitsItem() }
                                // key = key của hit ⇒ item identity ổn định.
                                items(model.hits, key = { it.key }) { hit ->
                                    HitRow(hit)
                                }
                            } else {
                                // Cây được làm phẳng theo các nhánh đang mở.
                                val flat = flatten(model, null, 0, expanded)
                                // Keys are topic ids, and LazyColumn rejects duplicate keys. Each
                                // id must therefore appear only once in the flattened tree.
                                items(flat, key = { it.first.id }) { row ->
                                    TopicRow(row.first, row.second, model, expanded,
                                        { t -> detail = t }, { t -> action = TopicAction.AddChild(t.id) }
                                    ) { msg -> toast = msg }
                                }
                            }
                        }
                    }
                }
            }

            // Toast ở phía trên của sheet.
            toast?.let { t ->
                Text(
                    t,
                    color = Color.White,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 90.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFF2C2C2E))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }

        }

    }
}

/** Đệ quy flatten cây: mỗi topic kèm độ sâu, con chỉ được thêm khi nhánh đang mở. */
fun flatten(
    model: MemoryTreeModel,
    parent: String?,
    depth: Int,
    expanded: Set<String>,
): List<Pair<MemTopic, Int>> {
    // children(null) gives the roots at depth 0. This matches AddChild(null) from the header
    // button.
    val children = model.children(parent)
    return children.flatMap { t ->
        val row = t to depth
        // Ids stay in expanded even when an ancestor is collapsed. When that ancestor is reopened,
        // its old open subtrees reappear as they were.
        val nested = if (expanded.contains(t.id)) flatten(model, t.id, depth + 1, expanded) else emptyList()
        // Pre-order: each topic comes before its open descendants. For example, A open with child
        // B gives [(A,0), (B,1)].
        listOf(row) + nested
    }
}

private fun copyText(ctx: Context, text: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // "AGSMem" is only the clip label; the copied content is text.
    cm.setPrimaryClip(ClipData.newPlainText("AGSMem", text))
}
