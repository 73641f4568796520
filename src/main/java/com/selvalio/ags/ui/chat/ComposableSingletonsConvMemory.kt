/*
 * Holds fixed composable lambdas for the conversation memory UI: two Vietnamese text labels and
 * four icons, all drawn at 18 dp. Each is a top-level val, so callers share one lambda instance
 * rather than creating a new one where they are used. The icons pass a null content description,
 * so screen readers skip them and rely on nearby text.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The label text is hard-coded here rather than read from string resources, so changing it means
 * editing this lambda.
 */
internal val enableForThisChatLabel: @Composable () -> Unit = { Text("Bật cho cuộc chat này") }

internal val agsMemTreeLabel: @Composable () -> Unit = { Text("Cây tri thức AGSMem") }

internal val accountTreeIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.AccountTree, contentDescription = null,
        modifier = Modifier.size(18.dp))
}

internal val lockIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Lock, contentDescription = null,
        modifier = Modifier.size(18.dp))
}

/**
 * Draws exactly the same lock icon as lockIcon but is a separate value, so editing one does not
 * change the other.
 */
internal val secondLockIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Lock, contentDescription = null,
        modifier = Modifier.size(18.dp))
}

internal val recordVoiceOverIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.RecordVoiceOver, contentDescription = null,
        modifier = Modifier.size(18.dp))
}
