/*
 * STAND-IN wiring: starts the backend replacement (StubBackend) once, outside Robolectric's sandbox,
 * before any test or the start command runs (surefire's "listener" property in pom.xml).
 */
package io.dortanor.stubs

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class StubListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        StubBackend.start()
    }
}
