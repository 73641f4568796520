package com.selvalio.ags.ui.tools

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.ui.personal.secondary

/**
 * lowRamNotice is a single val lambda, so every caller gets the same instance; the 6 GB in its
 * text checks nothing.
 */
object ComposableSingletonsToolModelsView {
    /** Notice shown when the device lacks the RAM to run the local AI. */
    internal val lowRamNotice: @Composable () -> Unit = {
        Text(
            "Máy này chưa đủ RAM để chạy AI ngay trên máy (cần từ 6 GB).",
            modifier = Modifier.padding(16.dp),
            color = secondary,
            fontSize = 13.sp,
        )
    }
}
