package com.selvalio.ags.util

import java.text.Collator
import java.util.Locale

/** String.format với dấu chấm thập phân, bất kể ngôn ngữ máy. */
fun fmtUS(format: String, vararg args: Any?): String = String.format(Locale.US, format, *args)

private val vi: Collator = Collator.getInstance(Locale("vi")).apply { strength = Collator.SECONDARY }
private val chunk = Regex("\\d+|\\D+")

/**
 * So sánh tên theo kiểu người đọc: chữ theo thứ tự tiếng Việt (không phân biệt hoa thường),
 * dãy số theo giá trị, nên "Dự án 2" đứng trước "Dự án 10".
 */
fun vnNatural(a: String, b: String): Int {
    val x = chunk.findAll(a).map { it.value }.toList()
    val y = chunk.findAll(b).map { it.value }.toList()
    for (i in 0 until minOf(x.size, y.size)) {
        val p = x[i]; val q = y[i]
        val c = if (p[0].isDigit() && q[0].isDigit()) {
            p.trimStart('0').length.compareTo(q.trimStart('0').length).takeIf { it != 0 }
                ?: p.trimStart('0').compareTo(q.trimStart('0'))
        } else synchronized(vi) { vi.compare(p, q) }
        if (c != 0) return c
    }
    return x.size.compareTo(y.size)
}
