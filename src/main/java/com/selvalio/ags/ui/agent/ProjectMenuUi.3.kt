package com.selvalio.ags.ui.agent

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.OpenWith
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.selvalio.ags.data.ConvSortMode

// Closes the open menu, then runs the chosen action.
private fun pickMenu(onMenu: (ProjectMenu?) -> Unit, action: () -> Unit) {
    // The menu is already closed when the action runs, and stays closed if the action throws.
    onMenu(null)
    action()
}

// Entries of the project ⋮ menu: the sort submenu when SORT is open, otherwise the main entries.
@Composable
private fun ProjectMenu.menuEntries(
    onMenu: (ProjectMenu?) -> Unit,
    onMode: (ConvSortMode) -> Unit,
    treeOn: Boolean,
    onDrag: () -> Unit,
    onSearch: () -> Unit,
    onConfig: () -> Unit,
    mode: ConvSortMode,
) {
    // Only SORT shows the submenu; any other value shows the main entries. Moving between the two
    // calls onMenu with the other value, not pickMenu, so the menu stays open.
    if (this == ProjectMenu.SORT) {
        // Back row returns to the main menu
        MenuRow("dòng quay lại của menu con Sắp xếp dự án", "Sắp xếp", Icons.AutoMirrored.Filled.ArrowBack) { onMenu(ProjectMenu.KEBAB) }
        HorizontalDivider()
        // Only the row matching the current mode shows the checked icon. Picking it again still
        // calls onMode and closes the menu.
        MenuRow(
            "nút radio Sắp xếp theo vị trí trong menu dự án", "Theo vị trí",
            if (mode == ConvSortMode.position) Icons.Filled.RadioButtonChecked else Icons.Filled.RadioButtonUnchecked,
        ) { pickMenu(onMenu) { onMode(ConvSortMode.position) } }
        MenuRow(
            "nút radio Sắp xếp theo hoạt động trong menu dự án", "Theo hoạt động",
            if (mode == ConvSortMode.activity) Icons.Filled.RadioButtonChecked else Icons.Filled.RadioButtonUnchecked,
        ) { pickMenu(onMenu) { onMode(ConvSortMode.activity) } }
        // The drag entry is disabled unless treeOn is true.
        HorizontalDivider()
        // Drag-to-reorder entry
        MenuRow("mục Kéo thả để sắp lại trong menu con Sắp xếp dự án", "Kéo thả để sắp lại", Icons.Filled.OpenWith, enabled = treeOn) { pickMenu(onMenu, onDrag) }
    } else {
        // Opens the sort submenu
        MenuRow("mục Sắp xếp trong menu ⋮ dự án", "Sắp xếp", Icons.Filled.SwapVert, trailing = Icons.Filled.ChevronRight) { onMenu(ProjectMenu.SORT) }
        // Search entry
        MenuRow("mục Tìm kiếm trong menu ⋮ dự án", "Tìm kiếm", Icons.Filled.Search) { pickMenu(onMenu, onSearch) }
        HorizontalDivider()
        // Settings entry
        MenuRow("mục Cấu hình trong menu ⋮ dự án", "Cấu hình", Icons.Outlined.Settings) { pickMenu(onMenu, onConfig) }
    }
}
