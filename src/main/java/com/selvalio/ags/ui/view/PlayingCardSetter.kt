package com.selvalio.ags.ui.view

import androidx.compose.runtime.MutableState

/** Stores the id of the card that is currently playing. */
internal class PlayingCardSetter(
    private val playingCardState: MutableState<String?>,
) : (String?) -> Unit {
    /**
     * A null id is stored unchanged.
     */
    override fun invoke(it: String?) { playingCardState.value = it }
}
