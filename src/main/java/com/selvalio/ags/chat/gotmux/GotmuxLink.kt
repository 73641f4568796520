package com.selvalio.ags.chat.gotmux

import java.text.BreakIterator

/** Split a string into substrings, one per grapheme cluster. */
internal fun graphemesOf(s: String): List<String> {
    // Character breaks keep emoji and combining marks as one unit. An empty string yields an empty
    // list.
    val out = ArrayList<String>(s.length)
    val br = BreakIterator.getCharacterInstance()
    br.setText(s)
    var start = br.first()
    var end = br.next()
    while (end != BreakIterator.DONE) {
        out.add(s.substring(start, end))
        start = end
        end = br.next()
    }
    return out
}
