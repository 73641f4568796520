/*
 * Renders the home dashboard: a strip of folder-shaped tabs, one fixed recent tab plus one per
 * favourite machine from MachineFav, above a crossfading page for the chosen tab. The selected tab
 * key lives in a MutableState that pickTab and pickTabQuiet also write to SharedPreferences, so
 * the choice is restored on the next composition or when refreshKey changes. A counter, favTick,
 * is bumped after a favourite is removed or the gear sheet reports a change, which forces the
 * favourite list and the tab definitions to be rebuilt. Each page is a HomeListScreen for the
 * tab's target, or a MachinePicker when no target exists.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSIcons
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.AgentServerStore
import com.selvalio.ags.data.AvatarOr
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.LoadAGSIcons
import com.selvalio.ags.data.MachineFav
import com.selvalio.ags.data.ProjectManCenter
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.selvalio.ags.ui.gear.MachineGearSheet

private val TabStripBg = Color(0xFF335C8C)   // tab strip
private val TabIdleBg  = Color(0xFF8CADD1)   // inactive folder
private val TabActiveBg = Color(0xFF171A21)  // matches panel body colour

/** Home panel: a folder-tab strip of favourite machines above the selected tab's page. */
@Composable
fun HomePanel(
    refreshKey: Int = 0,        // changing it re-reads favourites and the saved tab
    session: AGSSession,
    target: ConvTarget?,
    mockMode: Boolean,
    onChangeMachine: () -> Unit,
    onOpenChat: (AGSProject, AGSConversation, ConvTarget) -> Unit,
    currentConvId: Int? = null,
    currentProjectId: Int? = null,
    reloadKey: Int = 0,
    onCurrentDeleted: () -> Unit = {},
    panelShown: Boolean = true,     // dashboard visibility → re-focus the active machine tab on reveal
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    val tap = rememberTapHaptic()
    LoadAGSIcons(session)
    val favTick = remember { mutableStateOf(0) }
    // Re-read whenever favTick, the active target or refreshKey changes. Bumping favTick is the
    // only way local edits such as unfollowing refresh this list.
    val favs = remember(favTick.value, target, refreshKey) { MachineFav.list(ctx) }
    // Builds one removable tab per favourite, keyed by the favourite's machineKey behind a fav:
    // prefix. A favourite with no stored target falls back to a Cloud target built from its
    // machineKey and serverName.
    val tabs = remember(favs, target, refreshKey) {
        favs.map {
            TabDef(
                "fav:${it.machineKey}",
                MachineFav.label(ctx, it.machineKey, MachineFav.liveName(ctx, it.machineKey), it.serverName),
                it.os,
                it.target ?: ConvTarget.Cloud(it.machineKey, it.serverName),
                true,
            )
        }.toMutableList()
    }
    // "recent" is always first, so it stays a valid key even with zero favourites.
    val keys = remember(tabs) { listOf("recent") + tabs.map { it.key } }
    // Seeded from the saved preference, defaulting to "recent" when the key is absent or null.
    // Keying on refreshKey discards any unsaved in-memory choice and reloads it.
    val homeTab = remember(refreshKey) {
        androidx.compose.runtime.mutableStateOf(
            ctx.getSharedPreferences("ags.home", android.content.Context.MODE_PRIVATE).getString("ags.home.tab", "recent") ?: "recent"
        )
    }
    // A saved key that no longer matches a tab, for example a favourite removed elsewhere, shows
    // the recent tab without rewriting the stored preference.
    val curTab = if (homeTab.value in keys) homeTab.value else "recent"
    // Whenever the panel becomes shown, focus the tab HomeTabRule picks for the active machine.
    // Applied quietly (no tap haptic).
    LaunchedEffect(panelShown) {
        if (panelShown) {
            // The active machine's key is passed as fav:<machineKey>, or null when there is no
            // target. Because the effect is keyed only on panelShown, it reads the tabs and curTab
            // current at the moment the panel is revealed.
            val want = HomeTabRule.chooseOnOpen(
                target?.machineKey?.let { "fav:$it" }, tabs.map { it.key }, curTab)
            // Skips the state change and the preference write when the chosen tab is already
            // selected.
            if (want != homeTab.value) pickTabQuiet(ctx, homeTab, want)
        }
    }
    val menuFor = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }    // key whose long-press menu is open
    val configFor = remember { androidx.compose.runtime.mutableStateOf<TabDef?>(null) }  // tab being configured (gear sheet)
    // Cửa sổ quản lý dự án dạng cây, mở qua ProjectManCenter.open.
    val pm by ProjectManCenter.active.collectAsState()
    // The tree sheet is shown while ProjectManCenter.active holds a value. Closing goes through
    // ProjectManCenter.close rather than local state.
    pm?.let { r -> TreeProjectSheet(r.store, r.projects, r.convs, session, r.focusKey, onClose = { ProjectManCenter.close() }) }

    Column(
        modifier.fillMaxHeight().background(TabActiveBg).border(1.dp, Color.White.copy(alpha = 0.22f)),
        Arrangement.Top, Alignment.Start,
    ) {
        // onGloballyPositioned sits before background and padding, so the reported rect covers the
        // whole strip, including the 8 dp top padding.
        Row(
            Modifier
                .fillMaxWidth()
                // Report the strip bounds in window coordinates to PanelSwipe.
                .onGloballyPositioned { c ->
                    PanelSwipe.tabStrip = (
                        androidx.compose.ui.geometry.Rect(
                            c.positionInWindow(),
                            androidx.compose.ui.geometry.Size(c.size.width.toFloat(), c.size.height.toFloat())
                        )
                    )
                }
                .background(TabStripBg)
                .padding(top = 8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // weight(1f) gives the scrolling tabs only the width left beside the trailing machine
            // button, so that button never scrolls away.
            Row(
                Modifier.weight(1f).horizontalScroll(rememberScrollState()).padding(start = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Recent tab is icon-only, with a label of null and no long-press handler. Its
                // text is used only as the accessibility description.
                FolderTab(curTab == "recent", { pickTab(tap, ctx, homeTab, "recent") }, null, { Icon(Icons.Outlined.History, null, Modifier.size(20.dp), tint = it) }, null, "Gần đây")
                tabs.forEach { def ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The long-press handler is attached only for removable tabs. It opens
                        // this tab's menu by storing the tab's key.
                        FolderTab(curTab == def.key, { pickTab(tap, ctx, homeTab, def.key) },
                            if (def.removable) ({ menuFor.value = def.key }) else null,
                            { tint ->
                                AvatarOr(
                                    AGSIcons.device(def.target.machineKey),
                                    20.dp,
                                ) {
                                    // If osKind returns a value k, the file is os-k.svg. If it
                                    // returns null, desktop-computer.svg is used instead.
                                    AssetIcon(
                                        "os-${osKind(def.os) ?: ""}.svg".takeIf { osKind(def.os) != null } ?: "desktop-computer.svg",
                                        16.dp,
                                        tint,
                                    )
                                }
                            },
                            def.label, def.label)
                        // Each tab owns its own menu, but all of them compare against the single
                        // menuFor key, so at most one is open at a time.
                        DropdownMenu(menuFor.value == def.key, { menuFor.value = null }) {
                            // Closes the menu first, then sets configFor, which makes the gear
                            // sheet below appear for this tab.
                            DropdownMenuItem(text = { Text("设置") }, onClick = { menuFor.value = null; configFor.value = def },
                                leadingIcon = { Icon(Icons.Outlined.Settings, null) })
                            // Removes the favourite by stripping the fav: prefix from the key. It
                            // then bumps favTick so the strip rebuilds, and moves to recent if the
                            // removed tab was the stored selection.
                            DropdownMenuItem(text = { Text("取消关注") }, onClick = {
                                menuFor.value = null
                                MachineFav.remove(ctx, def.key.removePrefix("fav:"))
                                favTick.value++
                                if (homeTab.value == def.key) pickTab(tap, ctx, homeTab, "recent")
                            }, leadingIcon = { Icon(Icons.Outlined.Delete, null) })
                        }
                    }
                }
            }
            // Fixed trailing button for picking another machine.
            IconButton(onClick = onChangeMachine, modifier = Modifier.padding(end = 6.dp, bottom = 4.dp).size(36.dp)) {
                Icon(Icons.Outlined.Devices, "マシン選択", tint = Color.White)
            }
        }
        // The first callback bumps favTick so edits made in the sheet reload the favourites. The
        // second clears configFor, which removes the sheet.
        configFor.value?.let { cfg ->
            MachineGearSheet(session, cfg.target.machineKey, cfg.label, cfg.target, cfg.os,
                { favTick.value++ }, { configFor.value = null },
                // Tab jumps requested by the sheet go through the regular tab pick (with haptic).
                { k -> pickTab(tap, ctx, homeTab, k) },
                { m -> toast(ctx, m) })
        }

        // Crossfade between tab pages on selection.
        Box(Modifier.fillMaxSize().background(TabActiveBg), contentAlignment = Alignment.TopStart) {
            // A 200 ms fade runs each time curTab changes, whether from a tap, a reveal refocus or
            // an unfollow.
            androidx.compose.animation.Crossfade(targetState = curTab, animationSpec = androidx.compose.animation.core.tween(200), label = "homeTab") { tabNow ->
                val def = tabs.firstOrNull { it.key == tabNow }
                val tabTarget = def?.target ?: target
                // With neither a tab target nor an active target, a machine picker is shown inline
                // instead of a list.
                if (tabTarget == null) {
                    MachinePicker(session, remember { AgentServerStore(ctx) }, {}, false, "", null, false, true, true, onOpenChat)
                } else HomeListScreen(session, tabTarget, onChangeMachine, mockMode, onOpenChat, true, tabNow == "recent", currentConvId, currentProjectId, reloadKey, onCurrentDeleted, panelShown = panelShown)
            }
        }
    }
}

/** Folder-shaped tab with an icon and an optional label. */
@Composable
private fun FolderTab(selected: Boolean, onClick: () -> Unit, onLongClick: (() -> Unit)? = null, icon: @Composable (Color) -> Unit, label: String?, a11y: String) {
    // Only the top corners are rounded, so the tab's bottom edge joins the panel flush.
    val shape = RoundedCornerShape(topStart = 9.dp, topEnd = 9.dp)
    val fg = if (selected) Color.White else Color.Black.copy(alpha = 0.82f)
    val iconFg = if (selected) Color.White.copy(alpha = 0.85f) else Color.Black.copy(alpha = 0.55f)
    // The selected tab uses the panel body colour and 3 dp more bottom padding than idle tabs (10
    // dp versus 7 dp). With bottom alignment this makes it stand taller and merge into the page.
    Row(
        Modifier.semantics { contentDescription = a11y }.clip(shape).background(if (selected) TabActiveBg else TabIdleBg)
            .border(0.8.dp, Color.White.copy(alpha = if (selected) 0.12f else 0.28f), shape)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = if (label == null) 12.dp else 10.dp, vertical = 0.dp).padding(top = 8.dp, bottom = if (selected) 10.dp else 7.dp),
        verticalAlignment = Alignment.CenterVertically) {
        icon(iconFg)
        // Icon-only tabs get 12 dp of side padding instead of 10 dp, and skip the spacer.
        if (label != null) { Spacer(Modifier.width(6.dp)); Text(label, maxLines = 1, color = fg, fontSize = 15.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal) }
    }
}

/**
 * The haptic fires before the state change, so user taps feel the same as quiet picks except for
 * the vibration.
 */
private fun pickTab(tap: () -> Unit, ctx: android.content.Context, homeTab: androidx.compose.runtime.MutableState<String>, t: String) {
    tap(); pickTabQuiet(ctx, homeTab, t)
}

/** Silent tab activation for programmatic focus (panel reveal) — no tap haptic. */
private fun pickTabQuiet(ctx: android.content.Context, homeTab: androidx.compose.runtime.MutableState<String>, t: String) {
    // State is updated first so the UI switches immediately. apply writes the preference
    // asynchronously without blocking composition.
    homeTab.value = t
    ctx.getSharedPreferences("ags.home", android.content.Context.MODE_PRIVATE).edit().putString("ags.home.tab", t).apply()
}

@Composable
internal fun AssetIcon(file: String, size: androidx.compose.ui.unit.Dp, tint: Color) {
    // Icons are SVGs bundled in the app's assets.
    val model = "file:///android_asset/icons/$file"
    // A file URL under the assets icons folder is loaded through the loader from
    // rememberSvgLoader. The tint colour filter recolours the whole image to one colour.
    val svgLoader = rememberSvgLoader()
    coil.compose.AsyncImage(
        model = model,
        contentDescription = null,
        imageLoader = svgLoader,
        modifier = Modifier.size(size),
        colorFilter = androidx.compose.ui.graphics.ColorFilter.tint(tint),
    )
}
