package com.selvalio.ags.ui.xvid

/**
 * Tach chuoi thanh "chu ve" (grapheme cluster): chuan hoa NFC, cat bang BreakIterator, roi gop them
 * cac cum ma BreakIterator con tach le (ky tu mo rong, emoji ZWJ, cap co quoc gia) vao cum truoc.
 * Tra danh sach rong neu chuoi rong.
 */
fun graphemes(s: String): List<String> {
    if (s.isEmpty()) return emptyList()
    // Break on the NFC form so combining marks that have a precomposed form are already merged.
    // All offsets below refer to n, not s.
    val n = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFC)   // NFC truoc
    val it = java.text.BreakIterator.getCharacterInstance(); it.setText(n)
    val raw = ArrayList<String>(); var a = it.first(); var b = it.next()
    while (b != java.text.BreakIterator.DONE) { raw.add(n.substring(a, b)); a = b; b = it.next() }
    // Hau-xu: gop ky tu mo rong, emoji ZWJ va cap co quoc gia vao cum truoc. UAX#29: GB12/13 cap co; GB11 emoji ZWJ.
    val out = ArrayList<String>(raw.size)
    // True only when the last output cluster is one unpaired regional indicator. Joining resets
    // it, so four lone indicators become two flags, not one cluster.
    var pendingRi = false   // cum tan-cung la 1 qg don chua ghep cap
    for (tok in raw) {
        if (tok.isEmpty()) continue
        val firstCp = tok.codePointAt(0)
        val isSingleRi =
            laRegionalIndicator(firstCp) && tok.length == Character.charCount(firstCp)   // cum lead = 1 qg don
        if (out.isNotEmpty()) {
            val prev = out[out.size - 1]
            val joinExtend = laExtendGrapheme(firstCp)                                          // GB9 hau-xu
            // Join only if prev ends in ZWJ and holds a pictograph somewhere. Letter + ZWJ
            // followed by an emoji stays as two clusters.
            val joinZwj = prev.endsWith('\u200D') && laExtendedPictographic(firstCp) &&
                        coExtendedPictographic(prev)                                 // GB11 emoji ZWJ
            val joinRi = isSingleRi && pendingRi                                               // GB12/13 pair qg
            if (joinExtend || joinZwj || joinRi) {
                out[out.size - 1] = prev + tok; pendingRi = false; continue
            }
        }
        out.add(tok); pendingRi = isSingleRi
    }
    return out
}

private fun laExtendGrapheme(cp: Int): Boolean =
    cp == 0x200D || cp == 0x20E3 ||                         // ZWJ, keycap
    cp in 0xFE00..0xFE0F || cp in 0x1F3FB..0x1F3FF ||      // bien the chon, tone da
    cp in 0xE0020..0xE007F ||                               // ky tu tag
    cp in 0xE0100..0xE01EF                                  // bien the chon bo-sung

private fun laRegionalIndicator(cp: Int): Boolean = cp in 0x1F1E6..0x1F1FF

private fun laExtendedPictographic(cp: Int): Boolean =
    cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF || cp in 0x2300..0x23FF ||
    cp in 0x2B00..0x2BFF || cp in 0x203C..0x21AA || cp == 0x00A9 || cp == 0x00AE ||
    cp == 0x25AA || cp == 0x25AB || cp == 0x25B6 || cp == 0x25C0 || cp in 0x25FB..0x25FE ||
    cp == 0x2934 || cp == 0x2935 || cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299

private fun coExtendedPictographic(s: String): Boolean {
    var i = 0
    // Step by charCount so surrogate pairs are read as one code point.
    while (i < s.length) { val c = Character.codePointAt(s, i); if (laExtendedPictographic(c)) return true; i += Character.charCount(c) }
    return false
}

/** NFC hoá chuỗi. */
fun nfc(s: String): String = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFC)

/** Ký tự trắng (khoảng cách, xuống dòng...). */
fun laTrang(cp: Int): Boolean = Character.isWhitespace(cp) || Character.isSpaceChar(cp)

/** Tách chuỗi thành các từ theo ký tự trắng, bỏ từ rỗng. */
fun tachTu(s: String): List<String> = s.split(Regex("[\\s\\p{Z}]+")).filter { it.isNotEmpty() }

/** Ban kinh blur tu gia tri [blurCG], toi thieu 0.01. */
fun banKinh(blurCG: Double): Float = maxOf(0.01, (blurCG / 2 - 0.5) / 0.57735).toFloat()
