package com.selvalio.ags

import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README, "Start the app"): starts the stand-ins, runs MainActivity with a launcher's intent,
 * lets it run, and leaves what the screen shows in target/ags-screen.png and target/ags-screen.txt.
 * -Dags.signin=true signs in through the account stand-in as a new user would; -Dags.extras=k=v,... adds extras to
 * the intent (true/false and numbers as such, the rest as text); -Dags.seconds=N lets it run N seconds (default 3)
 * before the shot and again after signing in. Its name does not end in Test, so `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-hdpi", application = AgsApp::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val extras = Bundle()
        System.getProperty("ags.extras").orEmpty().split(',').filter { '=' in it }.forEach {
            val (k, v) = it.split('=', limit = 2)
            when {
                v == "true" || v == "false" -> extras.putBoolean(k, v.toBoolean())
                v.toIntOrNull() != null -> extras.putInt(k, v.toInt())
                else -> extras.putString(k, v)
            }
        }
        val wait = (System.getProperty("ags.seconds")?.toLongOrNull() ?: 3) * 1000
        val app = Launch(compose, extras)
        app.run(wait)
        if (System.getProperty("ags.signin") == "true") {
            app.signIn()
            // The sign-in link took the launch intent's place: start again from the launcher, signed in.
            if (!extras.isEmpty) app.restart(extras)
            app.run(wait)
        }
        app.screenshot(File("target/ags-screen.png"))
        val text = app.texts().joinToString("\n")
        File("target/ags-screen.txt").writeText(text + "\n")
        println("---- on screen (target/ags-screen.png, target/ags-screen.txt) ----\n$text")
        app.close()
    }
}
