package io.dortanor.app

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.dortanor.app.call.CallMedia
import io.dortanor.app.call.CallRepository
import io.dortanor.app.call.CallRepository.Status
import io.dortanor.app.call.CallService
import io.dortanor.app.net.RealtimeClient
import io.dortanor.app.storage.SessionStore
import io.dortanor.app.push.UnreadTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/**
 * Calls between the app's account (Alice) and another account (Bob, on his own device over HTTP
 * and the realtime socket), through CallRepository, CallService and the org.webrtc stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CallTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var bob: Peer
    private lateinit var aliceId: String
    private lateinit var conv: String
    private val state get() = CallRepository.state.value
    @get:Rule val rule = appComposeRule(effectsOnMain = false)

    @Before fun twoAccountsAndAConversation() {
        val alice = newAccount("Alice")
        bob = Peer(newAccount("Bob"))
        signInLive(alice)
        aliceId = SessionStore.get(app).load()!!.userId
        conv = bob.direct(aliceId).id
    }

    @After fun idle() {
        bob.close()
        waitUntil("call reset") { state.status == Status.IDLE }
    }

    /** Runs the services the app started, as the system would. */
    private fun runStartedServices(intent: android.content.Intent? = null) {
        intent?.let { Robolectric.buildService(CallService::class.java, it).create().startCommand(0, 1) }
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            if (i.component?.className == CallService::class.java.name) Robolectric.buildService(CallService::class.java, i).create().startCommand(0, 1)
        }
    }

    private fun callNotification() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.last()

    private fun aliceCallsBob(media: CallMedia = CallMedia.AUDIO): String {
        CallRepository.startOutgoing(conv, bob.userId, media, "Bob", "")
        return invited(media)
    }

    /** Bob gets Alice's invite for [media]; returns the call id. */
    private fun invited(media: CallMedia): String {
        runStartedServices()
        val invite = bob.await("call_invite")
        assertEquals(media.wire, invite.str("media"))
        assertTrue(invite.str("sdp_offer").startsWith("v=0"))
        waitUntil("call id") { state.callId.isNotEmpty() }
        return invite.str("call_id")
    }

    /** Sets the stub server's delay: the server runs outside Robolectric's sandbox, whose classes are copies of its own. */
    private fun inviteReplyDelayMs(ms: Long) = ClassLoader.getSystemClassLoader().loadClass("io.dortanor.stubs.StubCallsKt")
        .getMethod("setInviteReplyDelayMs", Long::class.javaPrimitiveType).invoke(null, ms)

    private fun ice(callId: String) = bob.call("POST", "/v1/calls/$callId/ice",
        """{"candidate":"candidate:9 1 udp 1 10.0.0.2 5000 typ host","sdp_mid":"0","sdp_mline_index":0}""")

    @Test fun aliceCallsBobFromTheConversationHeaderWhoAnswersThenHangsUp() {
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("conversation_id", conv)).use {
            rule.waitUntil(15_000) { rule.onAllNodesWithText("📞").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("📞").performClick()
            val callId = invited(CallMedia.AUDIO)
            bob.call("POST", "/v1/calls/$callId/answer", """{"sdp_answer":"v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"}""")
            val aliceIce = bob.await("call_ice")
            assertEquals(aliceId, aliceIce.str("from_user_id"))
            assertTrue(aliceIce.str("candidate").startsWith("candidate:"))
            ice(callId)
            waitUntil("in call") { state.status == Status.IN_CALL }
            bob.call("POST", "/v1/calls/$callId/end", """{"decline":false,"reason":"hangup"}""")
            waitUntil("ended") { state.status == Status.ENDED }
            assertEquals("ended", state.endReason)
            // Alice called, so her app posts the call log into the conversation, which shows it while still open.
            waitUntil("call log") { bob.messages(conv).messages.any { it.contentType == "application/vnd.dortanor.call-log" } }
            waitUntil("call log row") { rule.onAllNodesWithText("📞 Call", substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun bobCallsAliceWhoAcceptsFromTheNotificationThenHangsUp() {
        val offer = "v=0\\r\\nm=audio 9 UDP/TLS/RTP/SAVPF 111\\r\\nm=video 9 UDP/TLS/RTP/SAVPF 96\\r\\n"
        val callId = Json.parseToJsonElement(bob.call("POST", "/v1/conversations/$conv/call/invite", """{"media":"video","sdp_offer":"$offer"}""")).jsonObject.str("id")
        waitUntil("ringing") { state.status == Status.INCOMING }
        assertEquals(CallMedia.VIDEO, state.media)
        runStartedServices()
        val ringing = callNotification()
        assertEquals(CallService.ringingChannelId(), ringing.channelId)
        ice(callId)  // Bob's candidate arrives before Alice accepts
        runStartedServices(shadowOf(ringing.actions[0].actionIntent).savedIntent)
        val answer = bob.await("call_answered")
        assertTrue(answer.str("sdp_answer").contains("m=video"))
        assertEquals(aliceId, bob.await("call_ice").str("from_user_id"))
        waitUntil("in call") { state.status == Status.IN_CALL }
        assertTrue(CallRepository.remoteVideo.value != null && CallRepository.localVideo.value != null)
        runStartedServices(shadowOf(callNotification().actions[0].actionIntent).savedIntent)  // hang up
        val ended = bob.await("call_ended")
        assertEquals("ended", ended.str("status"))
        assertEquals(aliceId, ended.str("actor_id"))
    }

    @Test fun aBusyCalleeDecliningBeforeTheInviteReturnsEndsTheRinging() {
        // Bob's device, busy, declines at once: here the decline reaches Alice while her invite's reply is held.
        inviteReplyDelayMs(3_000)
        try {
            CallRepository.startOutgoing(conv, bob.userId, CallMedia.AUDIO, "Bob", "")
            runStartedServices()
            val callId = bob.await("call_invite").str("call_id")
            bob.call("POST", "/v1/calls/$callId/end", """{"decline":true,"reason":"busy"}""")
        } finally {
            inviteReplyDelayMs(0)
        }
        waitUntil("declined") { state.status == Status.ENDED }
        assertEquals("busy", state.endReason)
    }

    @Test fun rules_realtimeEventsReachTheAppInTheOrderSent() {
        // Frames sent back to back, as a call's answer, candidates and end are, keep their order.
        val got = java.util.Collections.synchronizedList(mutableListOf<String?>())
        val collector = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            RealtimeClient.events.collect { if (it is RealtimeClient.Event.Typing) got += it.conversationId }
        }
        // The stub server runs outside Robolectric's sandbox: its realtime hub is reached through its own class loader.
        val hub = ClassLoader.getSystemClassLoader().loadClass("io.dortanor.stubs.StubState")
        val push = hub.methods.single { it.name == "push" && it.parameterCount == 6 }
        val sent = (1..40).map { "frame-$it" }
        sent.forEach { push.invoke(hub.getField("INSTANCE").get(null), aliceId, "typing", it, null, bob.userId, null) }
        waitUntil("frames") { got.size == sent.size }
        collector.cancel()
        // The app's main-thread collectors take the rest of the burst now: a pending one would be lost with the looper's reset.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertEquals(sent, got.toList())
    }

    @Test fun rules_busyAndEndingBeforeAnswer() {
        // A second invite while a call is up is declined as busy; the first call goes on.
        val callId = aliceCallsBob()
        val carol = Peer(newAccount("Carol"))
        val conv2 = carol.direct(aliceId).id
        carol.call("POST", "/v1/conversations/$conv2/call/invite", """{"media":"audio","sdp_offer":"v=0\r\n"}""")
        assertEquals("busy", carol.await("call_declined").str("status"))
        carol.close()
        assertEquals(callId, state.callId)
        // The caller hanging up before an answer ends it as missed for both; her call log, posted while she is on
        // the list, is no new message to her: no notification and no unread badge.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(15_000) { rule.onAllNodesWithText("Chats").fetchSemanticsNodes().isNotEmpty() }
            nm.cancelAll()  // the new chats' own notifications
            CallRepository.hangUp()
            assertEquals("missed", bob.await("call_ended").str("status"))
            assertEquals("missed", state.endReason)
            waitUntil("call log") { bob.messages(conv).messages.any { it.contentType == "application/vnd.dortanor.call-log" } }
            waitUntil("call over") { state.status == Status.IDLE }  // 1.5 s after the call log is posted
            rule.waitForIdle()
            assertTrue(shadowOf(nm).allNotifications.none { it.extras.getString(android.app.Notification.EXTRA_TITLE) == "New message" })
            assertEquals(null, UnreadTracker.counts.value[conv])
        }
    }
}
