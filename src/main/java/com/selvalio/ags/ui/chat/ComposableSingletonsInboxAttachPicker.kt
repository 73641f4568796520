/*
 * Two top-level composable lambdas held as values, so callers can pass the same instance as slot
 * content: a blue label text for a row slot and a dimmed, padded hint line for a lazy list item.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver lets this be passed directly as a Row-scoped content lambda, such as a
 * Material button's content.
 */
internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Huỷ", color = Color(0xFF0A84FFL), fontSize = 17.sp)
}

/**
 * The LazyItemScope receiver matches the content of a LazyColumn item; 55% white alpha dims the
 * hint against the surrounding items.
 */
internal val lazyItemHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Ở máy khác — chọn là tải về",
        modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
        color = Color.White.copy(alpha = 0.55f),
        fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    )
}
