package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState
import com.selvalio.ags.ui.chat.editor.ChipFlow
import kotlinx.coroutines.delay

/** Chờ 5 giây rồi để [ChipFlow.highlightAfterTimeout] quyết định chip nào còn được làm nổi bật. */
internal suspend fun highlightChipAfterDelay(chip: AttachChip, highlightChip: MutableState<Long?>) {
    delay(ChipFlow.HIGHLIGHT_MS)
    // The state is read again after the delay, so a highlight set during the wait is what gets
    // passed on.
    highlightChip.value = ChipFlow.highlightAfterTimeout(highlightChip.value, chip.id)
}
