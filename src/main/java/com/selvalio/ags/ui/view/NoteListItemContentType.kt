/*
 * Maps a list index to its note's content type; an out-of-range index throws.
 */
package com.selvalio.ags.ui.view

import com.selvalio.ags.net.QNoteFull

public class NoteListItemContentType (private val contentType: (QNoteFull) -> Any?, private val items: List<QNoteFull>) : (Int) -> Any? {
    override fun invoke(index: Int) : Any? = contentType(items[index])
}
