package com.selvalio.ags.ui.inbox

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.selvalio.ags.data.AgsInbox
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InboxPartsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aRecordingIsSavedIntoTheInboxAsAudio() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var saved: AgsInbox.Item? = null
        compose.setContent { RecordingScreen(onClose = {}, onSaved = { saved = it }) }
        val from = System.currentTimeMillis()
        compose.onNodeWithContentDescription("Ghi").performClick()
        compose.onNodeWithText("Đang ghi…").assertExists()
        // Robolectric's MediaRecorder writes nothing: the bytes the microphone would have given,
        // under the name the recorder chose in the second it started.
        for (t in from / 1000..System.currentTimeMillis() / 1000) {
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(t * 1000))
            File(app.cacheDir, "InboxRec/rec-$stamp.m4a").writeBytes(ByteArray(3000) { it.toByte() })
        }
        Thread.sleep(900)
        compose.onNodeWithContentDescription("Dừng").performClick()
        compose.waitUntil(3_000) { saved != null }
        val item = AgsInbox.list().single { it.id == saved!!.id }
        assertEquals(3000L, item.byteCount)
        assertEquals("audio" to "record", item.kind to item.source)
    }

    @Test
    fun sharingHandsTheFilesToTheChooserThroughTheFileProvider() {
        AgsInbox.init(app)
        val a = AgsInbox.importBytes("a.txt", "một".toByteArray())!!
        val b = AgsInbox.importBytes("b.png", byteArrayOf(1, 2))!!
        GSharing.shareItems(compose.activity, listOf(a, b))
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals("*/*", send.type)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://${app.packageName}.files", uris[0].toString().substringBeforeLast("/shared/"))
        assertEquals("một", app.contentResolver.openInputStream(uris[0])!!.bufferedReader().readText())
        assertNotNull(uris[1])
    }
}
