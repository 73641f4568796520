package com.selvalio.ags.ui.agent

import androidx.activity.ComponentActivity
import com.selvalio.ags.mainComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selvalio.ags.ui.theme.AgsTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectHelpCardTest {
    @get:Rule val compose = mainComposeRule<ComponentActivity>()

    @Test
    fun showsTheReasonAndTheRemoteButton() {
        var remote = 0
        compose.setContent { AgsTheme { ConnectHelpCard("Máy đang tắt", onRemote = { remote++ }) } }
        compose.onNodeWithText("Không kết nối được").assertExists()
        compose.onNodeWithText("Máy đang tắt").assertExists()
        compose.onNodeWithText("Điều khiển từ xa (TeamViewer) — sắp có").performClick()
        assertEquals(1, remote)
    }
}
