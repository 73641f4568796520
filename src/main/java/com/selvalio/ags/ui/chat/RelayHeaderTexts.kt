package com.selvalio.ags.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selvalio.ags.ui.theme.AgsColors

/** Title of the dialog asking to turn the remote relay off. */
internal val relayOffTitle: @Composable () -> Unit = {
    Text("T\u1eaft remote relay?")
}

/** Warns that turning the relay off affects every chat in the account. */
internal val relayOffText: @Composable () -> Unit = {
    Text("T\u1eaft relay l\u00e0 T\u1eaeT LU\u00d4N nh\u1eadn l\u1ec7nh t\u1eeb xa c\u1ee7a M\u1eccI cu\u1ed9c chat trong t\u00e0i kho\u1ea3n, kh\u00f4ng ri\u00eang cu\u1ed9c chat n\u00e0y. B\u1eadt l\u1ea1i ph\u1ea3i b\u1eadt t\u1eebng cu\u1ed9c chat.")
}

/** Confirm button label, shown in red. */
internal val relayOffConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("T\u1eaft relay", color = AgsColors.red)
}

/** Dismiss button label. */
internal val relayOffDismissLabel: @Composable RowScope.() -> Unit = {
    Text("\u0110\u1ec3 y\u00ean")
}
