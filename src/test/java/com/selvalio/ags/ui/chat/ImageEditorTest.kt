/*
 * Attaches a 1000×500 white PNG from the Inbox to a running chat and opens the image editor from
 * its chip. The test places one number at the image's centre and checks that the edited copy
 * replaced the original, on the host and in the composer's upload line. Native graphics give real
 * pixels, so the uploaded bytes are decoded and the colour at a point inside the marker is tested.
 */
package com.selvalio.ags.ui.chat

import com.selvalio.ags.ui.agent.AgentStandIns
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.selvalio.ags.data.AgsInbox
import com.selvalio.ags.forgetFileProviderRoots
import com.selvalio.ags.mainComposeRule
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.personal.AIConsent
import com.selvalio.ags.ui.theme.AgsTheme
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The image editor, opened from an attached image's chip on the chat screen (real pixels: native graphics). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageEditorTest {
    @get:Rule val compose = mainComposeRule<ComponentActivity>()
    private val s = AgentStandIns().start()
    private val app = s.app
    private val host = s.host
    private val session = s.session()
    private val target = host.pointApp(app)
    private val client = HostClient(app, session, target)

    @After fun stop() {
        s.close()
        forgetFileProviderRoots()
    }

    private fun until(what: String, ok: () -> Boolean) =
        runCatching { compose.waitUntil(20_000) { ok() } }.getOrElse { throw AssertionError("chưa thấy: $what", it) }

    /**
     * Reads the composer's current text from semantics, or an empty string when it has none.
     */
    private fun input() = compose.onNode(hasSetTextAction()).fetchSemanticsNode().config
        .getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()

    @Test
    fun aNumberDrawnOnAnAttachedImageIsUploadedInPlaceOfTheOriginal() {
        AIConsent.set(app, true)
        val c = client.createConv(client.createProject("ags").id, "claude", "Thử", true)
        compose.setContent { AgsTheme { ChatScreen(session, target, c, c.projectID ?: 0, "ags", false, {}, { _, _ -> }, {}, {}, { _, _, _ -> }) } }
        val white = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        AgsInbox.ensure(app)
        // Encodes the white bitmap as PNG (quality 100) and imports it into the Inbox as
        // "anh.png".
        AgsInbox.importBytes("anh.png", ByteArrayOutputStream().also { white.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        until("nút đính kèm") { runCatching { compose.onNodeWithContentDescription("Đính kèm").performTouchInput { longClick() } }.isSuccess }
        until("bảng Inbox") { runCatching { compose.onNodeWithText("anh.png").performClick() }.isSuccess }
        compose.onNodeWithText("Đính kèm (1)").performClick()
        // Waits for exactly one upload on the host and the upload line in the composer.
        until("tải xong") { host.uploads[c.id]?.size == 1 && "[Đã upload" in input() }
        // Keeps the original's name so the test can check that it leaves the prompt.
        val first = host.uploads.getValue(c.id).keys.single()

        compose.onNodeWithContentDescription("Sửa ảnh").performClick()
        until("màn sửa ảnh") { runCatching { compose.onNodeWithText("Đánh số").performClick() }.isSuccess }
        // A click at the image's centre places the number there.
        compose.onNodeWithContentDescription("Ảnh đang sửa").performTouchInput { click(center) }
        compose.onNodeWithText("Xong").performClick()

        // The edited copy replaces the original: on the host, in the chip row and in the prompt's upload line.
        until("bản đã sửa") { host.uploads[c.id]?.keys?.singleOrNull()?.startsWith("anh-sua") == true }
        val (name, bytes) = host.uploads.getValue(c.id).entries.single().let { it.key to it.value }
        // The prompt must name the new file and no longer mention the original.
        until("dòng upload mới") { name in input() && first !in input() }
        val out = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // Scales offsets to the decoded size. At 1000 px wide s is 1, so x = 500 − 14 = 486 and y
        // = 250; at 2000 px wide, x = 1000 − 28 = 972.
        val s = out.width / 1000f
        // Inside the number's red disc (radius 22 of 1000), left of its white digit, at the image's centre where it was tapped.
        val px = out.getPixel((out.width / 2 - 14 * s).toInt(), out.height / 2)
        // Accepts the pixel as red when red is above 200 and both green and blue are below 120;
        // the hex value appears in the failure message.
        assertTrue("đỏ: ${Integer.toHexString(px)}", Color.red(px) > 200 && Color.green(px) < 120 && Color.blue(px) < 120)
    }
}
