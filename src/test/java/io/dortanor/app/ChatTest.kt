package io.dortanor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.client.android.Intents
import io.dortanor.app.auth.toQrBitmap
import io.dortanor.app.crypto.MessageCrypto
import io.dortanor.app.net.ConversationDTO
import io.dortanor.app.net.CreateConversationRequest
import io.dortanor.app.net.EscrowKeyResponse
import io.dortanor.app.net.ListDeviceKeysResponse
import io.dortanor.app.net.ListMessagesResponse
import io.dortanor.app.net.RealtimeClient
import io.dortanor.app.net.LoginDevice
import io.dortanor.app.net.LoginRequest
import io.dortanor.app.net.MessageDTO
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import io.dortanor.app.net.LoginResponse
import io.dortanor.app.net.SendMessageRequest
import io.dortanor.app.profile.QrExchange
import io.dortanor.app.push.UnreadTracker
import io.dortanor.app.storage.ChatDiskCache
import io.dortanor.app.storage.SessionStore
import java.io.File
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import android.provider.ContactsContract
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Compose rule and the steps the chat tests share. */
abstract class ChatScreens {
    @get:Rule val rule = appComposeRule()

    /** Screens a test leaves open: closed after it, as their realtime collectors would hold up the next test's events. */
    val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    @After fun closeApp() = scenarios.forEach { it.close() }

    fun waitText(text: String, timeoutMs: Long = 15_000) =
        until("no \"$text\"", timeoutMs) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for [cond]; on timeout the failure shows what the screen holds. */
    fun until(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) = try {
        // Replies reach the app's coroutines through the main looper, which Robolectric runs only when told.
        rule.waitUntil(timeoutMs) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); cond() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("$what in: " + rule.onAllNodes(androidx.compose.ui.test.isRoot()).let { all ->
            (0 until all.fetchSemanticsNodes().size).joinToString { all[it].printToString() } }, e)
    }

    /** This device changes hands: the realtime socket of the last user closes before [acc] signs in. */
    fun switchTo(acc: Account): SessionStore.Session {
        RealtimeClient.stop()
        signOutLocally()
        signIn(acc)
        return sessions.load()!!
    }

    /** Back to an earlier session of this same device (a new sign-in would be a new device). */
    fun resume(s: SessionStore.Session) {
        RealtimeClient.stop()
        sessions.save(s)
        RealtimeClient.start()
    }

    val sessions get() = SessionStore.get(ApplicationProvider.getApplicationContext())

    fun typeAndSend(text: String) {
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput(text)
        rule.onNodeWithText("Send").performClick()
    }

    /** Alice on this device, Bob as a second client, and their direct chat opened from a notification tap. */
    fun openChatWithBob(): Triple<Peer, String, SessionStore.Session> {
        val alice = newAccount("Alice")
        val bob = Peer(newAccount("Bob"))
        val here = switchTo(alice)
        val conv = bob.direct(here.userId).id
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("conversation_id", conv)
        scenarios += ActivityScenario.launch<MainActivity>(intent)
        waitText("Message")
        // Bob's messages reach the open chat over this device's realtime socket: it is open before he writes.
        until("socket open") { stubSocketOpen(here.userId) }
        return Triple(bob, conv, here)
    }

    /** Whether the stub server holds a realtime socket of [userId] (it runs outside Robolectric's sandbox). */
    private fun stubSocketOpen(userId: String) = ClassLoader.getSystemClassLoader().loadClass("io.dortanor.stubs.StubState")
        .let { c -> c.getMethod("connected", String::class.java).invoke(c.getField("INSTANCE").get(null), userId) == true }

    // A long press through its semantics action: the app's gestures time a held touch on the main looper's clock.
    fun longPress(text: String) = onScreen { rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnLongClick) }

    /** Long-presses the conversation header's row (the title in it takes taps only). */
    fun longPressHeader(title: String) = onScreen {
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick) and hasAnyChild(hasText(title))).performSemanticsAction(SemanticsActions.OnLongClick)
    }

    /** Runs [step]; when it fails, the failure shows what the screen holds. */
    fun onScreen(step: () -> Unit) = try { step() } catch (e: AssertionError) {
        throw AssertionError(e.message + " in: " + rule.onAllNodes(androidx.compose.ui.test.isRoot()).let { all ->
            (0 until all.fetchSemanticsNodes().size).joinToString { all[it].printToString() } }, e)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest : ChatScreens() {

    @Test fun aDirectChatStartedFromTheAppCarriesMessagesBothWays() {
        val alice = newAccount("Alice")
        val bob = newAccount("Bob")
        // Alice has used this device before, so Bob's message is sealed for it too.
        val aliceHere = switchTo(alice)
        // Bob starts the chat from the list's + button and writes first.
        switchTo(bob)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("Chats")
            rule.onNodeWithContentDescription("New conversation").performClick()
            rule.onNode(hasSetTextAction()).performTextInput(alice.email)
            rule.onNodeWithText("Find").performClick()
            waitText("Found: Alice")
            rule.onNodeWithText("Start chat").performClick()
            waitText("Message")
            typeAndSend("Hello Alice, sealed for you")
            // The local echo turns into the stored message (its clock mark goes).
            rule.waitUntil(10_000) { rule.onAllNodesWithText("🕓", substring = true).fetchSemanticsNodes().isEmpty() }
        }
        val peer = Peer(bob)
        val conv = ChatLists(peer).only()
        // Alice signs in on this device: the list shows the chat with its preview; opening it decrypts.
        resume(aliceHere)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("Hello Alice, sealed for you")
            rule.onNodeWithText("Bob").performClick()
            waitText("Message")
            rule.onNodeWithText("Hello Alice, sealed for you").assertExists()
            typeAndSend("Hi Bob")
            waitText("Hi Bob")
            until("both messages") { peer.messages(conv).messages.size == 2 }
        }
    }

    @Test fun aNotificationTapOpensTheConversationWhichShowsTypingAndArrivingMessages() {
        val alice = newAccount("Alice")
        val bob = Peer(newAccount("Bob"))
        switchTo(alice)
        val me = ApplicationProvider.getApplicationContext<android.content.Context>().let {
            io.dortanor.app.auth.AuthRepository.get(it).currentSession()!!.userId
        }
        val conv = bob.direct(me)
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("conversation_id", conv.id)
        ActivityScenario.launch<MainActivity>(intent).use {
            waitText("Message")
            // Typing is only relayed to open sockets: repeat it until this device's socket is up.
            var last = 0L
            rule.waitUntil(15_000) {
                if (System.currentTimeMillis() - last > 1_000) { bob.call("POST", "/v1/conversations/${conv.id}/typing"); last = System.currentTimeMillis() }
                rule.onAllNodesWithText("Bob is typing", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            bob.send(conv.id, "Arrived over the socket")
            waitText("Arrived over the socket")
            // Only the open conversation is read: nothing counts as unread for it.
            assertEquals(null, UnreadTracker.counts.value[conv.id])
        }
    }

    @Test fun unreadCountsClearOnOpenOtherDevicesMessagesStayLockedAndOlderPagesLoad() {
        val alice = newAccount("Alice")
        val bob = Peer(newAccount("Bob"))
        val here = switchTo(alice)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("Chats")
            val conv = bob.direct(here.userId).id
            bob.send(conv, "unread one")
            // The list counts it (the realtime inbox event) until the conversation is opened.
            waitText("unread one")
            until("counted") { UnreadTracker.counts.value[conv] == 1 }
            rule.onNodeWithText("Bob").performClick()
            waitText("Message")
            assertEquals(null, UnreadTracker.counts.value[conv])
            // Sealed for Bob's own device only: this device cannot open it.
            bob.send(conv, "not for you", only = bob.login.deviceId)
            waitText("can't be decrypted on this device")
            // History comes 50 at a time, newest first; the page before the oldest loads on demand.
            repeat(50) { bob.send(conv, "p$it") }
            ChatDiskCache.clear(ApplicationProvider.getApplicationContext())
            val vm = io.dortanor.app.chat.ConversationViewModel(ApplicationProvider.getApplicationContext())
            vm.open(conv)
            until("first page") { vm.messages.value.size == 50 }
            assertEquals("p49", vm.decoder.decodePlaintext(vm.messages.value.last()))
            vm.loadOlder()
            until("older page") { vm.messages.value.size == 52 }
            assertEquals("unread one", vm.decoder.decodePlaintext(vm.messages.value.first()))
        }
    }

    /** Alice on this device, and Bob's [text] in their direct chat. */
    private fun bobWrote(text: String): Pair<Peer, String> {
        val bob = Peer(newAccount("Bob"))
        val conv = bob.direct(switchTo(newAccount("Alice")).userId).id
        bob.send(conv, text)
        return bob to conv
    }

    @Test fun rowsShowTimeAndTicksAndMessagesCountDeliveredOnceTheOtherDeviceSyncs() {
        val (bob, conv) = bobWrote("while you were away")
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            waitText("while you were away")
            // This device fetched and acknowledged it: Bob sees it delivered.
            until("Bob's message delivered") { bob.messages(conv).messages.single().delivery?.deliveredUsers == 1L }
            rule.onNodeWithText("Bob").performClick()
            waitText("Message")
            typeAndSend("mine to Bob")
            until("stored") { rule.onAllNodesWithText("🕓", substring = true).fetchSemanticsNodes().isEmpty() }
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // The row: my last message, its time and one tick until Bob's device has it.
            waitText("mine to Bob")
            waitText(io.dortanor.app.chat.fmtBubbleTime(bob.messages(conv).messages.first().sentAt))
            until("sent tick") { rule.onAllNodesWithText(" ✓").fetchSemanticsNodes().isNotEmpty() }
            val json = Json { ignoreUnknownKeys = true }
            val pending = json.decodeFromString<ListMessagesResponse>(bob.call("GET", "/v1/sync/")).messages
            bob.call("POST", "/v1/sync/ack", json.encodeToString(io.dortanor.app.net.AckRequest(pending.map { it.id })))
            sc.moveToState(androidx.lifecycle.Lifecycle.State.STARTED).moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
            until("delivered ticks") { rule.onAllNodesWithText(" ✓✓").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun aLongPressOnTheNameOpensTheMenuAndAChatDeletedForMeComesBackWithANewMessage() {
        val (bob, conv) = bobWrote("before hiding")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("before hiding")
            longPress("Bob")
            waitText("Delete for me")
            rule.onNodeWithText("Delete for me").performClick()
            until("hidden") { rule.onAllNodesWithText("before hiding").fetchSemanticsNodes().isEmpty() }
            bob.send(conv, "after hiding")
            waitText("after hiding")
        }
    }

    /** The scanner or the photo picker (neither can run here) answers with [data]. */
    private fun answer(s: ActivityScenario<MainActivity>, data: Intent) = s.onActivity { a ->
        val sa = shadowOf(a)
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    @Test fun aContactIsFoundFromAScannedOrPickedProfileQr() {
        // Fixed names: the picked image's code is the same on every run (the app's decoder misses about one code in 250).
        val (bob, carol) = listOf("Bob", "Carol").map { n ->
            "${n.lowercase()}_qr".also { Peer(newAccount(n)).call("PATCH", "/v1/profile/", """{"username":"$it"}""") }
        }
        switchTo(newAccount("Alice"))
        val qrImage = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "qr.png")
        qrImage.outputStream().use { QrExchange.payloadFor(carol).toQrBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            waitText("Chats")
            rule.onNodeWithContentDescription("New conversation").performClick()
            rule.onNodeWithText("Scan QR code").performClick()
            answer(s, Intent().putExtra(Intents.Scan.RESULT, "https://example.org/not-a-profile"))
            waitText("This isn't a Dortanor QR code.")
            rule.onNodeWithText("Scan QR code").performClick()
            answer(s, Intent().putExtra(Intents.Scan.RESULT, QrExchange.payloadFor(bob)))
            waitText("Found: Bob")
            rule.onNodeWithText("This isn't a Dortanor QR code.").assertDoesNotExist()
            rule.onNodeWithText("Pick QR from gallery").performClick()
            answer(s, Intent().setData(Uri.fromFile(File("stubs/stickers/basic/sun.png").absoluteFile)))
            waitText("No QR code found in this image.")
            // A QR error clears the earlier match.
            rule.onNodeWithText("Found: Bob").assertDoesNotExist()
            rule.onNodeWithText("Pick QR from gallery").performClick()
            answer(s, Intent().setData(Uri.fromFile(qrImage)))
            waitText("Found: Carol")
            rule.onNodeWithText("Scan QR code").performClick()
            answer(s, Intent().putExtra(Intents.Scan.RESULT, "https://example.org/not-a-profile"))
            until("match cleared") { rule.onAllNodesWithText("Found: Carol").fetchSemanticsNodes().isEmpty() }
        }
    }

    // A tall screen: the matches' list lies below a small one's edge.
    @Config(qualifiers = "w400dp-h1000dp")
    @Test fun aUserLinkOpensNewConversationWhereContactsWithAnAccountAreFound() {
        val friends = (1..6).map { newAccount("Friend $it") }
        switchTo(newAccount("Alice"))
        FakeContacts.emails = friends.map { it.email }
        Robolectric.setupContentProvider(FakeContacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        val link = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setData(android.net.Uri.parse("dortanor://user/someone"))
        ActivityScenario.launch<MainActivity>(link).use {
            waitText("Find people")
            rule.onNodeWithText("Find people from my contacts").performScrollTo().performClick()
            // More matches than the list's height: the last one is scrolled to (the scroll runs on the main looper) and picked.
            until("six matches") { rule.onAllNodesWithText("Friend ", substring = true).fetchSemanticsNodes().size == 6 }
            val last = rule.onAllNodesWithText("Friend ", substring = true)[5].fetchSemanticsNode().config[SemanticsProperties.Text].single().text
            until("$last shown") { rule.onNodeWithText(last).performScrollTo(); runCatching { rule.onNodeWithText(last).assertIsDisplayed() }.isSuccess }
            rule.onNodeWithText(last).performClick()
            waitText("Found: $last")
        }
    }

}

/** Alice's and Bob's single shared conversation, seen from [peer]. */
private class ChatLists(val peer: Peer) {
    fun only(): String = Json { ignoreUnknownKeys = true }
        .decodeFromString<io.dortanor.app.net.ListConversationsResponse>(peer.call("GET", "/v1/conversations/"))
        .conversations.single { it.kind == "direct" }.id
}
