/*
 * Tests MachineFav's toggle: the first call adds machine "m1" with a target and OS and returns
 * true; isFav, list and liveOs then read those back. A second toggle without target or OS removes
 * it and returns false.
 */
package com.selvalio.ags.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MachineFavTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun toggleAddsThenRemovesAndKeepsTheTarget() {
        val target = ConvTarget.Direct("http://127.0.0.1:8802", "Sandbox")
        assertTrue(MachineFav.toggle(ctx, "m1", "Máy 1", target, "linux"))
        assertTrue(MachineFav.isFav(ctx, "m1"))
        assertEquals(target, MachineFav.list(ctx).single().target)
        assertEquals("linux", MachineFav.liveOs(ctx, "m1"))
        assertFalse(MachineFav.toggle(ctx, "m1", "Máy 1"))
        assertFalse(MachineFav.isFav(ctx, "m1"))
    }
}
