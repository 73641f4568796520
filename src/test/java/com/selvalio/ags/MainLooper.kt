package com.selvalio.ags

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Runnable
import org.robolectric.Shadows.shadowOf

/**
 * Runs composition effects as the app's main dispatcher does: at once on the main thread, and posted to the main
 * looper when resumed from another thread. The default test dispatcher goes on running an effect on the thread that
 * ended its `withContext(Dispatchers.IO)`, and composes there. Delays keep the test clock.
 */
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
class MainEffectsDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    private val main = Handler(Looper.getMainLooper())
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()
    /** Queued on the test clock (so the rule's own end-of-test wait on it runs it too), and run from the main looper. */
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        scheduler.registerEvent(this, 0, block, context) { false }
        main.post { scheduler.runCurrent() }
    }
}

/** A compose rule whose effects run on the main thread ([MainEffectsDispatcher]). */
@OptIn(ExperimentalTestApi::class)
inline fun <reified A : ComponentActivity> mainComposeRule(): AndroidComposeTestRule<ActivityScenarioRule<A>, A> =
    createAndroidComposeRule(A::class.java, MainEffectsDispatcher())

/** Runs the main looper until [done] holds, for work that hops between Main and IO (sessions, sockets). */
@JvmOverloads fun waitOnMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
