package com.selvalio.ags.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.outlined.AccountCircle as OutlinedAccountCircle
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selvalio.ags.ui.tour.tourAnchor

/**
 * AGS tab bar:
 *  - 56dp row on the `TabBarSpec.BAR_BG` fill with a 0.33dp top hairline
 *  - tabs: Agent (terminal) | Inbox | [Zalo — admin only] grouped in one pill,
 *    label 10sp, icon 22dp, active/idle colours from TabBarSpec
 *  - personal tab rightmost: circular avatar (28dp), accent border when selected
 */
@Composable
fun AgsTabBar(
    tab: Int,
    zaloAdmin: Boolean,
    personalLabel: String,
    avatarUrl: String?,
    signedIn: Boolean,
    onSelect: (Int) -> Unit,
) {
    // True only when tab equals TAB_PERSONAL; it drives both the accent border and the icon tint
    // below. A tab value matching none of the TabBarSpec constants leaves every tab and the circle
    // in the idle look.
    val personalSelected = tab == TabBarSpec.TAB_PERSONAL
    // Solid container with a 0.33dp hairline top border.
    Column(
        modifier = Modifier.fillMaxWidth().background(TabBarSpec.BAR_BG),
    ) {
        // Being the Column's first child, the hairline sits above the bar row. The Column has no
        // fixed height, so the total height is this hairline plus BAR_DP.
        Box(Modifier.fillMaxWidth().height(0.33.dp).background(TabBarSpec.HAIRLINE))
    // BAR_DP is fixed, and the 4dp vertical padding leaves BAR_DP minus 8 for content. With the
    // 56dp stated above, that is 48dp, which matches the 48dp height of each TabItem and of the
    // personal circle.
    Row(
        modifier = Modifier.fillMaxWidth().height(TabBarSpec.BAR_DP.dp).padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tab secondary box: the tab choices grouped in one pill.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(24.dp))
                .background(Color.White.copy(alpha = 0.08f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each item is selected by comparing tab with its own constant, and its click reports
            // that same constant back through onSelect. The first argument becomes the test tag.
            TabItem("tab.agent", "Agent", Icons.Filled.Terminal, selected = tab == TabBarSpec.TAB_AGENT) { onSelect(TabBarSpec.TAB_AGENT) }
            TabItem("tab.inbox", "Inbox", Icons.Outlined.Inbox, selected = tab == TabBarSpec.TAB_INBOX) { onSelect(TabBarSpec.TAB_INBOX) }
            // When zaloAdmin is false this item is not composed, so the pill narrows by one
            // ITEM_W_DP. If tab is still TAB_ZALO in that case, no pill item is highlighted.
            if (zaloAdmin) TabItem("tab.zalo", "Zalo", Icons.Filled.Forum, selected = tab == TabBarSpec.TAB_ZALO) { onSelect(TabBarSpec.TAB_ZALO) }
        }
        // The weighted spacer takes all leftover width, which pushes the personal circle to the
        // right edge. In the circle's modifier chain, clip comes before background, border and
        // clickable, so the fill, the border and the touch ripple all stay circular.
        Spacer(Modifier.weight(1f))
        // Personal: the same secondary-box look in a circle.
        Box(
            modifier = Modifier.size(48.dp).clip(CircleShape)
                .background(Color.White.copy(alpha = 0.08f))
                .then(if (personalSelected) Modifier.border(1.5.dp, TabBarSpec.ACCENT, CircleShape) else Modifier)
                .clickable { onSelect(TabBarSpec.TAB_PERSONAL) }
                .testTag("tab.canhan")
                // Đánh dấu điểm neo của tab cá nhân cho phần hướng dẫn.
                .tourAnchor("tab.canhan")
                .semantics { contentDescription = personalLabel },
            contentAlignment = Alignment.Center,
        ) {
            // Branches are checked in order. Any non-empty avatarUrl shows the image even when
            // signedIn is false. A null or empty URL falls through to the icons.
            when {
                // ContentScale.Crop fills the AVATAR_DP square, and the circle clip then trims it
                // to a round avatar.
                !avatarUrl.isNullOrEmpty() -> AsyncImage(
                    model = avatarUrl, contentDescription = personalLabel,
                    modifier = Modifier.size(TabBarSpec.AVATAR_DP.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
                // The filled icon marks a signed-in user without an avatar, and the outlined icon
                // marks a signed-out user. Both use the same selection tint.
                signedIn -> Icon(
                    Icons.Filled.AccountCircle, contentDescription = personalLabel,
                    modifier = Modifier.size(TabBarSpec.AVATAR_DP.dp),
                    tint = if (personalSelected) TabBarSpec.ACCENT else TabBarSpec.IDLE,
                )
                else -> Icon(
                    Icons.Outlined.OutlinedAccountCircle, contentDescription = personalLabel,
                    modifier = Modifier.size(TabBarSpec.AVATAR_DP.dp),
                    tint = if (personalSelected) TabBarSpec.ACCENT else TabBarSpec.IDLE,
                )
            }
        }
    }
    }
}

/**
 * Draws one pill entry at a fixed width and 48dp height, so every entry is the same size whatever
 * its label. The whole column is the click target.
 */
@Composable
private fun TabItem(tag: String, label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    // This single colour tints both the icon and the label, so the two always change together.
    val c = if (selected) TabBarSpec.ACCENT else TabBarSpec.IDLE
    Column(
        modifier = Modifier.width(TabBarSpec.ITEM_W_DP.dp).height(48.dp)
            .clickable(onClick = onClick)
            .testTag(tag),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(22.dp), tint = c)
        // maxLines = 1 stops a long label from wrapping past the fixed 48dp height.
        Text(label, color = c, fontSize = TabBarSpec.LABEL_SP.sp, maxLines = 1)
    }
}
