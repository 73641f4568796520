/*
 * Maps a list index to its note's key; an out-of-range index throws.
 */
package com.selvalio.ags.ui.view

import com.selvalio.ags.net.QNoteFull

public class NoteListItemKey (private val key: (QNoteFull) -> Any, private val items: List<QNoteFull>) : (Int) -> Any {
    override fun invoke(index : Int) : Any = key(items[index])
}
