package io.dortanor.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import io.dortanor.app.chat.ChannelRepository
import io.dortanor.app.crypto.SenderKeyCache
import io.dortanor.app.net.CreateChannelRequest
import io.dortanor.app.storage.SessionStore
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import retrofit2.HttpException

/** Waits (idling the app, whose clock moves on meanwhile: debounces fire) until [text] is on screen. */
fun ComposeTestRule.see(text: String, timeoutMs: Long = 15_000) = try {
    waitUntil(timeoutMs) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS)
        onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }
} catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
    throw AssertionError("\"$text\" not shown; screen: " + onRoot(useUnmergedTree = true).printToString(), e)
}

/** Waits until [text] is shown as text, not as what is typed in a field. */
fun ComposeTestRule.seeShown(text: String) =
    waitUntil(15_000) { onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.gone(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** Starts MainActivity, optionally on a link such as dortanor://channel/<id>. */
fun launchApp(link: String? = null): ActivityScenario<MainActivity> {
    val ctx: Context = ApplicationProvider.getApplicationContext()
    return ActivityScenario.launch(Intent(ctx, MainActivity::class.java).apply { link?.let { data = Uri.parse(it) } })
}

/** Opens the conversations list's drawer (its menu button, named [menu]) and then its destination [label]. */
fun ComposeTestRule.openFromDrawer(label: String, menu: String = "Menu") {
    waitUntil(15_000) { onAllNodesWithContentDescription(menu).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription(menu).performClick()
    val item = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
    waitUntil(15_000) { onAllNodes(item).fetchSemanticsNodes().isNotEmpty() }
    onNode(item).performClick()
    waitUntil(15_000) { onAllNodesWithContentDescription(menu).fetchSemanticsNodes().isEmpty() }  // the list has gone
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChannelsTest {
    @get:Rule val rule = appComposeRule(effectsOnMain = false)

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val sessions get() = SessionStore.get(ctx)
    private fun repo() = ChannelRepository(ctx)
    private fun unique(prefix: String) = "$prefix ${UUID.randomUUID().toString().take(6)}"

    /** Signs [acc] in as a fresh device would hold it: no sender keys cached. */
    private fun useAccount(acc: Account): SessionStore.Session {
        signOutLocally(); SenderKeyCache.clear(); signIn(acc)
        return sessions.load()!!
    }

    /** Back to an earlier session of this device. */
    private fun resume(s: SessionStore.Session) { SenderKeyCache.clear(); sessions.save(s) }

    @Test fun createChannelChecksTheFormAndOpensTheChannel() {
        val session = useAccount(newAccount("Cora"))
        launchApp().use {
            rule.openFromDrawer("Channels")
            rule.see("No channels yet")
            rule.onNodeWithContentDescription("Create channel").performClick()
            rule.see("Channel name")
            rule.onNodeWithText("Create channel").assertIsNotEnabled()
            rule.onNodeWithText("Channel name").performTextInput("   ")
            rule.onNodeWithText("Create channel").assertIsNotEnabled()
            val name = unique("Harbour news")
            rule.onNodeWithText("Channel name").performTextInput(name)
            rule.onNodeWithText("Organisation").performClick()
            rule.onNodeWithText("Everyone").performClick()
            // Without a device the first key cannot be published: the channel is made, the error shown,
            // and the next try publishes for that channel instead of making a second one.
            sessions.save(session.copy(deviceId = null))
            rule.onNodeWithText("Create channel").performScrollTo().assertIsEnabled().performClick()
            rule.see("publishFirstOrRotate: no deviceId in session")
            sessions.save(session)
            rule.onNodeWithText("Create channel").performScrollTo().assertIsEnabled().performClick()
            // The new org channel opens with its first key already published: the composer shows.
            rule.see("Organisation channel")
            rule.see("Write a post…")
            val ch = runBlocking { repo().list() }.single()
            assertEquals(name, ch.displayName)
            assertEquals("org", ch.kind)
            assertTrue(ch.currentSenderKeyId != null)
            // The share dialog's QR code holds the channel's link.
            rule.onNodeWithContentDescription("Show channel QR code").performClick()
            rule.see("Scan this code to open the channel.")
            // Drawn once its window is laid out to the whole dialog: the Close button below the code shows.
            rule.waitUntil(15_000) { org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS); runCatching { rule.onNodeWithText("Close").assertIsDisplayed() }.isSuccess }
            val root = ShadowDialog.getLatestDialog().window!!.decorView
            val drawn = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
            // Read as the pure code that the image is: finder-pattern detection misses about one code in 250
            // (the channel's id, and so the code, is new on every run).
            val r = rule.onNodeWithContentDescription("Channel QR code").fetchSemanticsNode().boundsInWindow
            val code = Bitmap.createBitmap(drawn, r.left.toInt(), r.top.toInt(), r.width.toInt(), r.height.toInt())
            val pixels = IntArray(code.width * code.height).also { code.getPixels(it, 0, code.width, 0, 0, code.width, code.height) }
            val read = QRCodeReader().decode(
                BinaryBitmap(HybridBinarizer(RGBLuminanceSource(code.width, code.height, pixels))), mapOf(DecodeHintType.PURE_BARCODE to true),
            ).text
            assertEquals("dortanor://channel/${ch.id}", read)
        }
    }

    @Test fun channelsListShowsSubscriptionsAndLeaves() {
        useAccount(newAccount("Lior"))
        val name = unique("Ferry times")
        runBlocking { repo().create(CreateChannelRequest("broadcast", name)) }
        launchApp().use {
            rule.openFromDrawer("Channels")
            rule.see(name)
            rule.onNodeWithText(name).performTouchInput { longClick() }
            rule.onNodeWithText("Leave channel").performClick()
            rule.see("No channels yet")
        }
        assertTrue(runBlocking { repo().list() }.isEmpty())
    }

    @Test fun subscriberOnAnotherAccountReadsTheAuthorsPost() {
        val alice = newAccount("Alice"); val bob = newAccount("Bob")
        val a = useAccount(alice)
        // An org channel whose first key is not published yet.
        val ch = runBlocking { repo().create(CreateChannelRequest("org", unique("Staff room"))) }
        val link = "dortanor://channel/${ch.id}"
        launchApp(link).use {
            rule.see("Set up encryption")
            rule.onNodeWithText("Create key").performClick()
            rule.see("Write a post…")
            rule.onNodeWithText("Write a post…").performTextInput("first words")
            rule.onNodeWithContentDescription("Publish post").performClick()
            rule.seeShown("first words")
        }
        val b = useAccount(bob)
        launchApp(link).use {
            rule.see("Join")
            rule.onNodeWithText("Join").performClick()
            // Subscribed, but this device has no wrap of the key yet.
            rule.gone("Join")
            rule.see("This post can't be decrypted on this device.")
            assertTrue(rule.onAllNodesWithContentDescription("Publish post").fetchSemanticsNodes().isEmpty())
        }
        // The author's next post wraps the key for the new subscriber's device.
        resume(a)
        launchApp(link).use {
            rule.see("first words")
            // The author sees who subscribed.
            rule.waitUntil(15_000) { rule.onAllNodesWithText("Subscribers:", substring = true).fetchSemanticsNodes().any { n -> "Bob" in n.config[SemanticsProperties.Text].joinToString() } }
            rule.onNodeWithText("Write a post…").performTextInput("second words")
            rule.onNodeWithContentDescription("Publish post").performClick()
            rule.seeShown("second words")
        }
        resume(b)
        launchApp(link).use {
            rule.see("second words")
            rule.see("first words")
        }
        // The subscriber holds the key now, yet only authors post.
        val refused = runCatching { runBlocking { repo().post(ch.id, "not mine to say") } }.exceptionOrNull()
        assertEquals(403, (refused as HttpException).code())
    }

    @Test fun ownerAddsAndRemovesAnAuthorThenDeletesTheChannel() {
        val dana = newAccount("Dana"); val eli = newAccount("Eli")
        useAccount(dana)
        val ch = runBlocking { repo().create(CreateChannelRequest("broadcast", unique("Garden club"))) }
        launchApp("dortanor://channel/${ch.id}").use {
            rule.see("Email, phone or username")
            rule.onNodeWithText("Email, phone or username").performTextInput(eli.email)
            rule.onNodeWithText("Add").performClick()
            rule.see("Eli")
            rule.onNodeWithText("Remove").performClick()
            rule.gone("Eli")
            rule.onNodeWithContentDescription("Delete channel").performClick()
            rule.onNodeWithText("Delete").performClick()
            rule.gone(ch.displayName)
        }
        val gone = runCatching { runBlocking { repo().get(ch.id) } }.exceptionOrNull()
        assertEquals(404, (gone as HttpException).code())
    }

    @Test fun olderPostsPageInAtTheTop() {
        useAccount(newAccount("Pia"))
        val ch = runBlocking { repo().create(CreateChannelRequest("broadcast", unique("Tides"))) }
        runBlocking { repeat(55) { repo().post(ch.id, "tide ${it + 1}") } }
        launchApp("dortanor://channel/${ch.id}").use {
            rule.see("tide 55")
            assertTrue(rule.onAllNodesWithText("tide 1").fetchSemanticsNodes().isEmpty())
            // Index 50 is the row past the oldest loaded post; reaching it pages the last 5 in.
            rule.onNode(hasScrollAction()).performScrollToIndex(50)
            rule.waitUntil(15_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToIndex(54) }.isSuccess }
            rule.see("tide 1")
        }
    }

    @Test fun channelLinkWithoutSessionStaysOnLogin() {
        useAccount(newAccount("Noa"))
        val ch = runBlocking { repo().create(CreateChannelRequest("broadcast", unique("Quiet"))) }
        signOutLocally()
        launchApp("dortanor://channel/${ch.id}").use {
            rule.see("Log in")
            assertTrue(rule.onAllNodesWithText(ch.displayName).fetchSemanticsNodes().isEmpty())
        }
    }
}
