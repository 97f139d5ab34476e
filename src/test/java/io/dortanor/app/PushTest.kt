/*
 * Tests push token registration, message notifications and their tap, the rules that keep a
 * notification silent, and the duress and wipe codes. Notifications are read from Robolectric's
 * shadow of the notification manager, and a notification's tap comes from its pending intent's
 * saved intent. One test has a real peer send a message and then launches the activity with that
 * tap. The others call the notification, preference and duress objects directly and check their
 * state.
 */
package io.dortanor.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.dortanor.app.privacy.DuressCodePreference
import io.dortanor.app.privacy.DuressCooldown
import io.dortanor.app.privacy.DuressModeState
import io.dortanor.app.privacy.DuressWipe
import io.dortanor.app.privacy.PrivateChatsPreference
import io.dortanor.app.push.Notifications
import io.dortanor.app.push.NotificationsPreference
import io.dortanor.app.push.NotifyKind
import io.dortanor.app.push.PushRegistrar
import io.dortanor.app.push.UnreadTracker
import io.dortanor.app.storage.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/** Push registration, message notifications and the unread tracker, and the privacy codes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PushTest {
    @get:Rule val rule = appComposeRule(effectsOnMain = false)
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val nm get() = shadowOf(manager)

    /**
     * Granted before each test so notifications may be posted.
     */
    @Before fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test fun thePushTokenReachesTheBackendAtLogin() {
        signIn(newAccount("Dana"))
        // Signing in must have fetched and cached a token. The backend's stored value is then read
        // with the session's access token.
        val token = PushRegistrar.cachedToken(app)!!
        val stored = http("GET", "/v1/devices/push-token", token = SessionStore.get(app).load()!!.accessToken)
        // The token must appear as a quoted JSON string in the response, which also serves as the
        // failure message.
        assertTrue(stored, stored.contains("\"$token\""))
    }

    @Test fun aMessageFromAnotherAccountIsNotifiedCountedAndItsTapOpensTheConversation() {
        signInLive(newAccount("Alice"))
        val bob = Peer(newAccount("Bob"))
        // The peer opens a direct conversation with the signed-in account, sends one message and
        // disconnects before the checks.
        val conv = bob.direct(SessionStore.get(app).load()!!.userId).id
        bob.send(conv, "Are you there?")
        bob.close()
        fun tapOf(n: android.app.Notification) = n.contentIntent?.let { shadowOf(it).savedIntent }
        // The notification is matched by the conversation id extra on its tap intent, since other
        // notifications may be posted.
        waitUntil("notification") { nm.allNotifications.any { tapOf(it)?.getStringExtra("conversation_id") == conv } }
        waitUntil("unread") { conv in UnreadTracker.unread.value }
        val n = nm.allNotifications.first { tapOf(it)?.getStringExtra("conversation_id") == conv }
        // The notification must be on the current channel.
        assertEquals(Notifications.currentChannelId(), n.channelId)
        val tap = tapOf(n)!!
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        // The tap opens that conversation (its composer and the message), which reads it.
        ActivityScenario.launch<MainActivity>(tap).use {
            rule.waitUntil(15_000) {
                rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() &&
                    rule.onAllNodesWithText("Are you there?").fetchSemanticsNodes().isNotEmpty()
            }
            waitUntil("read") { conv !in UnreadTracker.unread.value }
            // Back on the list, a rotation recreates the activity: the tap is not opened again.
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            // Back on the list, no editable field remains.
            rule.waitUntil(15_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
            it.recreate()
            rule.waitUntil(15_000) { rule.onAllNodesWithText("Chats").fetchSemanticsNodes().isNotEmpty() }
            rule.waitForIdle()
            // The recreated activity keeps the same intent, so reopening the conversation would
            // bring the composer back. The check confirms it does not.
            assertTrue(rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test fun rules_kindSwitchedOffPrivateHiddenAndOpenChatStaySilent() {
        // Clears every notification first, so each call reports only whether this surfacing posted
        // something.
        fun posted(id: String): Boolean {
            manager.cancelAll()
            Notifications.surfaceMessage(app, id, NotifyKind.Edit)
            return nm.allNotifications.isNotEmpty()
        }
        NotificationsPreference.set(app, NotifyKind.Edit, false)
        assertFalse(posted("c1"))
        NotificationsPreference.set(app, NotifyKind.Edit, true)
        assertTrue(posted("c1"))
        PrivateChatsPreference.setPrivate(app, "c1", true)
        PrivateChatsPreference.setHidden(true)
        // Polled until the combined hidden flag follows the private and hidden settings.
        waitUntil("hidden") { PrivateChatsPreference.effectivePrivateHidden.value }
        assertFalse(posted("c1"))
        PrivateChatsPreference.setPrivate(app, "c1", false)
        // A conversation that is open stays silent; once it is closed it notifies again.
        UnreadTracker.markOpen("c1")
        assertFalse(posted("c1"))
        UnreadTracker.markClosed("c1")
        assertTrue(posted("c1"))
    }

    @Test fun theDuressCodeHidesPrivateChatsForItsCooldownAndTheWipeEndsTheSession() {
        DuressCodePreference.set("2468")
        // The reversed code must not match.
        assertTrue(DuressCodePreference.matches("2468"))
        assertFalse(DuressCodePreference.matches("8642"))
        // Starts with duress mode cleared and private chats visible, whatever earlier tests left.
        DuressModeState.clear()
        PrivateChatsPreference.setHidden(false)
        DuressModeState.setCooldown(DuressCooldown.H1)
        val before = System.currentTimeMillis()
        DuressModeState.activate()
        waitUntil("private chats hidden") { PrivateChatsPreference.effectivePrivateHidden.value }
        val expires = DuressModeState.expiresAt.value
        // The expiry is one hour after activation, with 5 s of slack.
        assertTrue(expires - before in 3_600_000L..3_605_000L)
        DuressModeState.activate()  // again: the expiry is not pushed back
        assertEquals(expires, DuressModeState.expiresAt.value)
        DuressModeState.clear()
        DuressModeState.setCooldown(DuressCooldown.UntilCleared)
        DuressModeState.activate()
        // With UntilCleared the expiry is 0, and a refresh leaves the mode active.
        DuressModeState.refreshIfExpired()
        assertTrue(DuressModeState.active.value)
        assertEquals(0L, DuressModeState.expiresAt.value)
        DuressModeState.clear()
        // A saved session that the wipe must remove.
        SessionStore.get(app).save(SessionStore.Session("u", "d", "user", "acc", 1L, "ref", 2L))
        DuressWipe.runAndExit(app)
        assertNull(SessionStore.get(app).load())
    }
}
