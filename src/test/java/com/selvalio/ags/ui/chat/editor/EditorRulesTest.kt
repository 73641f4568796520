/*
 * Checks the image editor's pure rules without any UI. UndoHistory undoes marks one at a time and
 * a baked crop as a single step. EditorLogic keeps a dragged or resized crop box inside the 0..1
 * image space and at least its minimum size.
 */
package com.selvalio.ags.ui.chat.editor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EditorRulesTest {
    @Test
    fun undoTakesBackMarksOneByOneThenTheImageBeforeACrop() {
        val h = UndoHistory("gốc")
        h.add(Mark.Number(Pt(0.1f, 0.1f), EditorLogic.nextNumber(h.marks)))
        h.add(Mark.Number(Pt(0.2f, 0.2f), EditorLogic.nextNumber(h.marks)))
        // bake swaps in the new image and, as the assertions below show, starts it with no marks
        // while keeping the previous image and its marks for undo.
        h.bake("đã cắt")
        h.add(Mark.Arrow(Pt(0f, 0f), Pt(1f, 1f)))
        h.undo()
        assertEquals("đã cắt", h.image)
        assertTrue(h.marks.isEmpty())
        // Undoing the bake restores both the original image and its two numbered marks.
        h.undo()
        assertEquals("gốc", h.image)
        assertEquals(listOf(1, 2), h.marks.map { (it as Mark.Number).n })
        // Two more undos remove the two numbers, and then there is nothing left to undo.
        h.undo(); h.undo()
        assertFalse(h.canUndo)
    }

    @Test
    fun aCropBoxDraggedPastTheImageStaysInsideItAndKeepsItsMinimumSize() {
        val b = Rc(0.2f, 0.2f, 0.5f, 0.5f)
        fun same(want: Rc, got: Rc) = listOf(want.l to got.l, want.t to got.t, want.w to got.w, want.h to got.h)
            .forEach { (w, g) -> assertEquals("$want ≠ $got", w, g, 1e-5f) }
        // The top-left handle dragged by -1 stops at 0, so the box grows to 0.7, which is 0.2 +
        // 0.5.
        same(Rc(0f, 0f, 0.7f, 0.7f), EditorLogic.resize(b, Handle.TL, -1f, -1f, 0.1f, 0.1f))
        // Shrinking from bottom-right past zero size stops at the given minimum of 0.1 by 0.1.
        same(Rc(0.2f, 0.2f, 0.1f, 0.1f), EditorLogic.resize(b, Handle.BR, -1f, -1f, 0.1f, 0.1f))
        // The right handle changes only the width, which is capped at 1 − 0.2 = 0.8. The vertical
        // drag is ignored.
        same(Rc(0.2f, 0.2f, 0.8f, 0.5f), EditorLogic.resize(b, Handle.R, 1f, 1f, 0.1f, 0.1f))
        // The box keeps its size. Left 0.2 + 1 is capped at 1 − 0.5 = 0.5, and top 0.2 − 1 is
        // capped at 0.
        same(Rc(0.5f, 0f, 0.5f, 0.5f), EditorLogic.moveBox(b, 1f, -1f))
    }
}
