package com.selvalio.ags

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.LenhCapNhatAdmin
import com.selvalio.ags.net.LenhMay
import java.io.File
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.AccountServer
import stubs.AgsHostServer
import stubs.AndroidKeyStore
import stubs.DebugStation

/**
 * The app as a phone starts it, for the start command and the tests of its jobs: the stand-ins (account server, AGS
 * host, debug station) on this machine with the app pointed at them, then MainActivity with the intent a launcher
 * gives (plus [extras]). [compose] finds and taps what is on screen.
 */
class Launch(private val compose: ComposeTestRule, extras: Bundle = Bundle()) {
    val app: Application = ApplicationProvider.getApplicationContext()
    // The screens' clock moves only with run(), at the pace of the wall clock, as on a phone.
    init { compose.mainClock.autoAdvance = false; applier }
    val account = AccountServer().apply { start(); pointApp(app) }
    val host = AgsHostServer().apply { start(); pointApp(app) }
    val station = DebugStation().apply { start(); pointApp(app) }
    var controller = start(extras)
        private set
    val activity: MainActivity get() = controller.get()
    /** The activity's own session (its ViewModel). */
    val session: AGSSession get() = ViewModelProvider(activity)[AGSSession::class.java]

    private fun start(extras: Bundle): ActivityController<MainActivity> {
        AndroidKeyStore.install()
        // On a phone the manifest's androidx.startup provider starts WorkManager; Robolectric starts no providers.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        val launcher = Intent.makeMainActivity(ComponentName(app, MainActivity::class.java)).putExtras(extras)
        return Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
    }

    /** Closes the screen and starts it again from the launcher with [extras], as a user who stays signed in does. */
    fun restart(extras: Bundle) {
        controller.pause().stop().destroy()
        controller = start(extras)
        runUntil { session.user.value != null }
    }

    /**
     * Lets the app run for [ms]: the main thread's clock and the screens' clock keep pace with the wall clock, so work
     * off the main thread lands too.
     */
    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // What Compose's global snapshot manager does on a phone; its watcher does not outlive one test here.
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            compose.mainClock.advanceTimeBy(20, ignoreFrameDuration = true)
        }
    }

    /** Runs until [done] holds, at most [ms]. */
    fun runUntil(ms: Long = 30_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) run(50)
        return done()
    }

    /**
     * Signs in as a new user does: taps "Đăng nhập", opens the link that the app hands the browser on the account
     * server, and hands the server's answer (the ags://auth/callback link) back to the app.
     */
    fun signIn() {
        tap("Đăng nhập")
        runUntil(5_000) { shadowOf(activity).peekNextStartedActivity() != null }
        val browser = shadowOf(activity).nextStartedActivity
        val answer = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(browser.data.toString()).build()).execute()
        val link = answer.use { it.header("Location") } ?: error("sign-in answered ${answer.code}")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        runUntil { session.user.value != null && !session.busy.value }
        run(300)
    }

    /** Taps what [node] finds once the screen has caught up (scrolled to, in a list), and lets the app answer. */
    fun tap(node: SemanticsMatcher) {
        run(64)
        compose.mainClock.autoAdvance = true // a scroll in a list runs its animation to the end
        compose.onNode(node).apply { runCatching { performScrollTo() } }
        compose.mainClock.autoAdvance = false
        compose.onNode(node).performClick()
        run(64)
    }
    fun tap(text: String) = tap(hasText(text))

    /** The texts on screen, in the order they stand, each window's after the one below it; the last toast ends it. */
    fun texts(): List<String> {
        run(64)
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
            n.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        ShadowToast.getTextOfLatestToast()?.let { out += "toast: $it" }
        return out
    }

    /** Draws every window of the app, the activity's first, into a PNG the size of the screen. */
    fun screenshot(png: File) {
        run(64)
        val screen = activity.window.decorView
        val bmp = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val wm = WindowManagerGlobal.getInstance()
        for (name in wm.viewRootNames) {
            val v: View = wm.getRootView(name) ?: continue
            val g = (v.layoutParams as? WindowManager.LayoutParams)?.gravity ?: 0
            val x = if (g and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.CENTER_HORIZONTAL) (screen.width - v.width) / 2f else 0f
            val y = when (g and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.CENTER_VERTICAL -> (screen.height - v.height) / 2f
                Gravity.BOTTOM -> (screen.height - v.height).toFloat()
                else -> 0f
            }
            canvas.save(); canvas.translate(x, y); v.draw(canvas); canvas.restore()
        }
        png.parentFile?.mkdirs()
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun close() {
        controller.pause().stop().destroy()
        // The screens' recomposer finishes the work that the closing screen left it before the test ends: the test's
        // rule ends it, and one ended with work pending stays listed as running, so no later test's Compose gets idle.
        runUntil(5_000) { Recomposer.runningRecomposers.value.none { it.hasPendingWork } }
        LenhMay.stop() // the process ends with the test; the next test's app starts the channels again
        LenhCapNhatAdmin.stop()
        listOf(account, host, station).forEach { it.close() }
    }
}

/**
 * What Compose's global snapshot manager does on a phone (its watcher does not outlive one test here): a state written
 * off the main thread is applied on the main thread. Kept for the whole run, since such a write can also land after a
 * test's last run() (a job that a closing screen starts); left pending, the next test's Compose never gets idle.
 */
private val applier by lazy { Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } } }

/** FileProvider keeps the roots it read per authority, and each test has its own data directory: forget them. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
