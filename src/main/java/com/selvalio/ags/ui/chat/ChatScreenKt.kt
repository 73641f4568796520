/*
 * Shared composable lambdas for chat UI slots, holding fixed Vietnamese text labels and a menu
 * with no items. Keeping them as top-level values lets callers pass the same lambda instance into
 * a slot instead of writing a new lambda at each call site.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Menu body with no items.
@Suppress("ObjectLiteralToLambda")
internal val emptyMenuContent: @Composable ColumnScope.() -> Unit = { }

/**
 * The list argument is ignored and expanded is always true, so the menu shows whenever this lambda
 * is composed. The caller has to stop composing it when the dismiss callback fires.
 */
@Suppress("ObjectLiteralToLambda")
internal val emptyDropdownMenu: @Composable (List<String>, () -> Unit) -> Unit =
    { _, dismiss ->
        DropdownMenu(expanded = true, onDismissRequest = dismiss, content = emptyMenuContent)
    }

/**
 * The RowScope receiver makes this usable as a button content slot, like cancelButtonLabel below.
 */
@Suppress("ObjectLiteralToLambda")
internal val saveButtonLabel: @Composable RowScope.() -> Unit = { Text("Lưu") }

@Suppress("ObjectLiteralToLambda")
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Huỷ") }

/**
 * These take no scope receiver, so they fit slots typed as plain composable lambdas, such as a
 * dialog title or a text field label.
 */
@Suppress("ObjectLiteralToLambda")
internal val renameChatTitle: @Composable () -> Unit = { Text("Đổi tên cuộc chat") }

@Suppress("ObjectLiteralToLambda")
internal val chatNameLabel: @Composable () -> Unit = { Text("Tên cuộc chat") }
