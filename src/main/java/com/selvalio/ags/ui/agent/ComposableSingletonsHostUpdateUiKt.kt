/*
 * Holds composable lambdas for a dialog's confirm and cancel buttons and their labels, each
 * created once in this object and reused on every recomposition.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.selvalio.ags.net.HostUpdateCenter

object `ComposableSingletons$HostUpdateUiKt` {
    internal val `lambda$1215507697`: @Composable RowScope.() -> Unit = {
        Text(text = "Đồng ý", color = AccentBlue)
    }

    /**
     * Clicking passes true to HostUpdateCenter.answerConfirm, and `lambda$_512731636` passes
     * false, so each button maps to one answer.
     */
    internal val `lambda$1623151566`: @Composable () -> Unit = {
        TextButton(onClick = { HostUpdateCenter.answerConfirm(true) }, content = `lambda$1215507697`)
    }

    internal val `lambda$_920375505`: @Composable RowScope.() -> Unit = {
        Text(text = "Huỷ", color = Color(0xFF8E8E93))
    }

    internal val `lambda$_512731636`: @Composable () -> Unit = {
        TextButton(onClick = { HostUpdateCenter.answerConfirm(false) }, content = `lambda$_920375505`)
    }

    internal val `lambda$146595065`: @Composable RowScope.() -> Unit = {
        Text(text = "Đóng")
    }
}
