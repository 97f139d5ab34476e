package io.dortanor.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start command, not a test (a plain `mvn test` skips it: the name matches none of surefire's
 * patterns): with the backend replacement from stubs/ running, it starts DortanorApplication and
 * MainActivity under Robolectric, prints what the first screen shows and writes
 * target/screenshots/app.png. See README.md.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        println("First screen shows:")
        visibleText(activity).forEach { println("  $it") }
        screenshot(activity, "app")
        println("Screenshot: target/screenshots/app.png")
    }
}
