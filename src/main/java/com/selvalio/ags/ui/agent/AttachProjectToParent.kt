package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.TreeProjectHub
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.gear.GearCenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Xếp một dự án vào dự án cha trong cây dự án của trạm.
 * Ngoài chế độ mock: đồng bộ danh mục dự án từ server trước (lỗi thì bỏ qua).
 * Thành công thì mở rộng nhánh cha, không thì báo bằng toast.
 */
internal suspend fun attachProjectToParent(
    mockMode: Boolean,
    target: ConvTarget,
    project: AGSProject,
    parent: Int,
    expanded: SnapshotStateMap<Int, Boolean>,
    context: Context,
    session: AGSSession,
    client: HostClient,
    projects: MutableState<List<AGSProject>>,
) {
    if (!mockMode) {
        // Any failure in fetching or syncing is dropped; the attach below still runs against the
        // current local tree.
        runCatching {
            val live = withContext(Dispatchers.IO) { fetchProjects(client) }
            // Reached only when the fetch succeeded, so a failed fetch leaves projects.value
            // untouched.
            projects.value = TreeProjectHub.sync(context, target, session, live)
        }
    }
    // A missing store for this target is treated the same as a refused attach.
    val attached = TreeProjectHub.store(target)?.attachProject(project.id, parent) ?: false
    if (attached) {
        // Mở nhánh cha để thấy dự án vừa xếp vào.
        expanded[parent] = true
        GearCenter.notifyChanged()
    } else {
        context.toast("Chưa xếp được «${project.name}» vào dự án cha — dự án đang nằm ngoài cùng")
    }
}
