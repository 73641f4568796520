/*
 * Opens a full-screen dialog that shows a snapshot document as selectable monospaced text under a
 * bar with a title, a copy button and a close button. All views are built up front and attached in
 * the dialog's onCreate. Once the dialog is shown, the word at selectAt is selected and the scroll
 * view moves to the line that holds viewAt. The TextView shows doc.toSpannable(), while Copy puts
 * doc.plain on the clipboard. Colors come from themeFg and themeBg, and the text size comes from
 * fontPx in raw pixels.
 */
package com.selvalio.ags.ui.chat

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Selection
import android.text.Spannable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.selvalio.ags.chat.gotmux.GotmuxSnapshotDoc

/**
 * Cửa sổ toàn màn hình hiển thị [GotmuxSnapshotDoc] bằng TextView chọn được.
 */
object GotmuxSnapshotSheet {
    fun show(
        context: Context,
        doc: GotmuxSnapshotDoc,
        fontPx: Float,
        themeFg: Int,
        themeBg: Int,
        selectAt: Int?,
        viewAt: Int,
    ) {
        // If the plain text is empty, nothing is shown: the method returns before any view or
        // dialog is created.
        if (doc.plain.isEmpty()) return
        val density = context.resources.displayMetrics.density
        // Ép mật độ lớn hơn 0.
        val s = density.coerceAtLeast(0.01f)
        // Base spacing unit in pixels, and every padding is a multiple of it. At density 2.75 it
        // is 22px.
        val pad = (8 * s).toInt()

        val tv = TextView(context).apply {
            setTextIsSelectable(true)
            typeface = Typeface.MONOSPACE
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPx)
            setTextColor(themeFg)
            setBackgroundColor(themeBg)
            setPadding(pad, pad, pad, pad * 3)
            // SPANNABLE keeps tv.text a Spannable, which the selection step below casts to. With
            // another buffer type the cast yields null and nothing is selected.
            setText(doc.toSpannable(), TextView.BufferType.SPANNABLE)
        }
        val scroll = ScrollView(context).apply {
            setBackgroundColor(themeBg)
            // Stretches the TextView to at least the viewport height when the text is short.
            isFillViewport = true
            addView(tv, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val title = TextView(context).apply {
            text = "Chữ trên màn"
            setTextColor(themeFg)
            setBackgroundColor(themeBg)
            setPadding(pad * 2, pad, pad, pad)
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
        }
        val copyBtn = TextView(context).apply {
            text = "Copy tất cả"
            setTextColor(themeFg)
            setPadding(pad * 2, pad, pad * 2, pad)
            textSize = 14f
            setOnClickListener {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("gotmux", doc.plain))
                // The label stays "Đã chép" for as long as the dialog is open, and later taps copy
                // again.
                text = "Đã chép"
            }
        }
        val closeBtn = TextView(context).apply {
            text = "Đóng"
            setTextColor(themeFg)
            setPadding(pad * 2, pad, pad * 2, pad)
            textSize = 14f
        }
        val bar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(themeBg)
            gravity = Gravity.CENTER_VERTICAL
            // Zero width with weight 1 lets the title take the leftover space, which pushes both
            // buttons to the right edge.
            addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(copyBtn)
            addView(closeBtn)
        }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(themeBg)
            addView(bar, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Height 0 with weight 1 gives the scroll view all the height below the bar.
            addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        val dlg = object : Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar) {
            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                val frame = FrameLayout(context).apply { setBackgroundColor(themeBg) }
                frame.addView(root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                setContentView(frame)
                // Called after setContentView so the window spans the whole screen instead of
                // wrapping its content.
                window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }
        // Attached here because the listener needs dlg, which only exists after the buttons are
        // built.
        closeBtn.setOnClickListener { dlg.dismiss() }

        dlg.setOnShowListener {
            // Bôi đen từ tại vị trí selectAt.
            val len = doc.length
            if (selectAt != null && len > 0) {
                // Clamping keeps an out-of-range index usable: selectAt 500 with length 120
                // becomes 119, and -3 becomes 0.
                val i = selectAt.coerceIn(0, len - 1)
                // The code treats r.last as inclusive and passes r.last + 1 as the exclusive end.
                // A null range leaves the text unselected.
                GotmuxSnapshotDoc.wordRange(doc.plain, i)?.let { r ->
                    tv.requestFocus()
                    (tv.text as? Spannable)?.let { sp ->
                        Selection.setSelection(sp, r.first, r.last + 1)
                    }
                }
            }
            // Cuộn tới dòng chứa vị trí viewAt.
            tv.post {
                // This runs from tv.post, after the show callback returns. If the TextView has no
                // layout yet, scrolling is skipped.
                tv.layout?.let { layout ->
                    if (doc.length > 0) {
                        val off = viewAt.coerceIn(0, (doc.length - 1).coerceAtLeast(0))
                        // The offset maps to its line, and that line's top pixel becomes the
                        // scroll y, so the line holding viewAt appears at the top.
                        val ln = layout.getLineForOffset(off)
                        val y = layout.getLineTop(ln)
                        scroll.scrollTo(0, y.coerceAtLeast(0))
                    }
                }
            }
        }
        dlg.show()
    }
}
