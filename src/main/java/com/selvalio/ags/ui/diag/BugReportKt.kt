@file:JvmName("BugReportKt")

package com.selvalio.ags.ui.diag

import androidx.compose.runtime.Composable

/** Chỗ giữ cho toast chung; hiện không vẽ gì. */
@Composable
fun AppToastHost() {
}
