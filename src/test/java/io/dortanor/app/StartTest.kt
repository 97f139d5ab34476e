package io.dortanor.app

import androidx.test.core.app.ApplicationProvider
import io.dortanor.app.storage.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private val sessions get() = SessionStore.get(ApplicationProvider.getApplicationContext())

    @Test fun withoutSessionTheAppOpensOnLogin() {
        sessions.clear()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        val text = visibleText(controller.get())
        assertTrue(text.toString(), text.containsAll(listOf("Email", "Password", "Log in", "Create account")))
        val bmp = screenshot(controller.get(), "start-login")
        val colours = (0 until bmp.width step 8).flatMap { x -> (0 until bmp.height step 8).map { y -> bmp.getPixel(x, y) } }.toSet()
        assertTrue("the screenshot is blank", colours.size > 2)
        controller.destroy()
    }

    @Test fun withAStoredSessionTheAppOpensOnConversations() {
        signIn(newAccount())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        val text = visibleText(controller.get())
        assertTrue(text.toString(), "Chats" in text && "Log in" !in text)
        controller.destroy()
        sessions.clear()
    }

    @Test fun sessionFlowFollowsSaveAndClear() {
        val s = SessionStore.Session("u1", "d1", "user", "acc", 1L, "ref", 2L)
        sessions.save(s)
        assertEquals(s, sessions.sessionFlow.value)
        assertEquals(s, sessions.load())
        sessions.clear()
        assertNull(sessions.sessionFlow.value)
        assertNull(sessions.load())
    }
}
