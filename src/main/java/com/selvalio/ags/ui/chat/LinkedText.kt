package com.selvalio.ags.ui.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration

import com.selvalio.ags.chat.gotmux.GotmuxLinkFind
import com.selvalio.ags.chat.gotmux.GotmuxLogic
import com.selvalio.ags.chat.gotmux.graphemesOf

/**
 * Bọc URL thành link bấm được, dùng core gotmux `GotmuxLinkFind.find`.
 * Link = SpanStyle (màu + gạch chân) + LinkAnnotation.Url + annotation "URL".
 */
object LinkedText {

    fun make(text: String, linkColor: Color = Color(0xFF4DA3FF)): AnnotatedString =
        make(AnnotatedString(text), linkColor)

    /**
     * Bản giữ style cũ — dựng annotated rồi chồng link, kẻo bọc text
     * thành AnnotatedString sẽ xoá SpanStyle (đậm/nghiêng) của phần khối.
     * Không nối link khi đoạn đó đã có annotation "URL" hoặc link.
     */
    fun make(annotated: AnnotatedString, linkColor: Color = Color(0xFF4DA3FF)): AnnotatedString {
        val base = annotated.text
        val spans = findSpans(base)
        if (spans.isEmpty()) return annotated
        return buildAnnotatedString {
            append(annotated)
            val style = SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)
            val styles = TextLinkStyles(style = style)
            for (s in spans) {
                // A range that already overlaps a "URL" annotation or a link is skipped, so
                // existing links are not doubled.
                val hasExisting = annotated.getStringAnnotations("URL", s.start, s.end).isNotEmpty() ||
                    annotated.getLinkAnnotations(s.start, s.end).isNotEmpty()
                if (hasExisting) continue
                addLink(LinkAnnotation.Url(url = s.url, styles = styles), s.start, s.end)
                // The "URL" string annotation is kept next to the LinkAnnotation, so code reading
                // either one finds the href.
                addStringAnnotation("URL", s.url, s.start, s.end)
            }
        }
    }

    /** Một link tìm thấy: char-range [start, end) + href đã qua cổng safeHref. */
    data class Span(val start: Int, val end: Int, val url: String)

    /**
     * Quét URL trên chữ. Core trả vị trí theo cụm (grapheme); ánh xạ về
     * offset UTF-16 bằng bảng tiền tố độ rộng từng cụm. href qua cổng `safeHref`,
     * href rỗng thì bỏ.
     */
    fun findSpans(text: String): List<Span> {
        /**
         * Text with no "http" in any letter case returns no spans before the grapheme split and
         * link scan are done.
         */
        if (!text.contains("http", ignoreCase = true)) return emptyList()
        val gs = graphemesOf(text)
        val hits = GotmuxLinkFind.find(gs)
        if (hits.isEmpty()) return emptyList()
        // Tiền tố UTF-16 per-cụm (len N+1): start/end cụm → offset char JVM.
        val g16 = IntArray(gs.size + 1)
        var acc = 0
        for (i in gs.indices) { g16[i] = acc; acc += gs[i].length }
        g16[gs.size] = acc

        val spans = ArrayList<Span>(hits.size)
        for (h in hits) {
            val url = GotmuxLogic.safeHref(h.url)
            if (url.isEmpty()) continue
            // Indices are clamped to [0, gs.size] so a hit past either end cannot index outside
            // g16.
            val s = g16[h.start.coerceIn(0, gs.size)]
            val e = g16[h.end.coerceIn(0, gs.size)]
            // Ranges that are empty or inverted after clamping are dropped.
            if (s < e) spans += Span(s, e, url)
        }
        return spans
    }
}
