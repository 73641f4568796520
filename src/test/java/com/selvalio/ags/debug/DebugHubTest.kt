/*
 * Tests that DebugHub follows the station URL saved under TRAM_URL_KEY. The URL is committed to
 * "ags.debug.hub" before DebugHub.init runs. The test then checks that a debug package reaches the
 * station carrying the screen name given to setScreenName, and that fetchVersion returns the
 * version code the station published (192).
 */
package com.selvalio.ags.debug

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DebugStation

@RunWith(RobolectricTestRunner::class)
class DebugHubTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun debugPackageAndUpdateCheckGoToTheStationTheSettingNames() = runBlocking {
        val station = DebugStation().apply { start(); publish(192, "0.4.181") }
        app.getSharedPreferences("ags.debug.hub", Context.MODE_PRIVATE).edit()
            .putString(DebugHub.TRAM_URL_KEY, station.url).commit()
        DebugHub.init(app)
        DebugHub.setScreenName("Chat")
        assertEquals("debug-1.json", DebugHub.sendDebugPackage(app, null, false).getOrThrow())
        assertEquals("Chat", station.debugPackages.single().getJSONObject("state").getString("screen"))
        assertEquals(192, DebugHub.fetchVersion().getOrThrow().versionCode)
        station.close()
    }
}
