/*
 * Robolectric UI tests that drive the chat screens as the signed-in user while a second client,
 * Bob, acts over HTTP and reads back what reached the server. Each test opens a chat and acts on
 * messages through the long-press menu, selection bar, composer or settings screens. Some results
 * are checked on screen by polling until text appears or disappears. Others are checked on Bob's
 * side by decrypting the conversation or by asking the server directly. Server refusals come back
 * as exceptions whose messages carry the status code, so tests match on ": 403" or "400".
 */
package io.dortanor.app

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import io.dortanor.app.chat.MessagesRepository
import io.dortanor.app.net.NetworkModule
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessageActionsTest : ChatScreens() {
    /**
     * A getter, so each use asks ApplicationProvider for the application context again.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Text of the first item on the primary clip, or null when the clipboard holds nothing.
     */
    private fun clipboard() = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()
    /**
     * Long-presses the message showing [text], then taps the menu entry labelled [action].
     */
    private fun menu(text: String, action: String) { longPress(text); onScreen { rule.onNodeWithText(action).performClick() } }
    /**
     * Polls until no node shows exactly [text]; substring matches do not count.
     */
    private fun gone(text: String) = until("timeout") { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Runs the four actions in order on one chat, so each step depends on the state the previous
     * one left.
     */
    @Test fun editReactReplyAndDeleteReachTheOtherSide() {
        val (bob, conv, _) = openChatWithBob()
        bob.send(conv, "from bob")
        waitText("from bob")
        typeAndSend("draft one")
        // Passes only once Bob can decrypt his copy, which shows the message was sealed for his
        // device.
        until("timeout") { bob.read(conv).any { it.second == "draft one" } }
        // Waits until no node contains the clock mark, labelled "stored", before the message is
        // edited.
        until("stored") { rule.onAllNodesWithText("🕓", substring = true).fetchSemanticsNodes().isEmpty() }

        // Edit: the composer takes the text; the edit is sealed again and the other side reads it.
        menu("draft one", "Edit")
        // The first node that accepts text is taken as the composer; it is cleared so the edit
        // text is not appended to the old one.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextClearance()
        typeAndSend("final words")
        // A new message with the same text would not pass, because the edit must also carry
        // lastEditedAt.
        until("timeout") { bob.read(conv).any { it.second == "final words" && it.first.lastEditedAt != null } }

        // React, then tap the reaction to take it back.
        longPress("from bob")
        rule.onNodeWithText("👍").performClick()
        // read() is oldest first, so first() is "from bob", and exactly one thumbs-up reaction is
        // expected.
        until("timeout") { bob.read(conv).first().first.reactions.any { it.emoji == "👍" && it.count == 1 } }
        waitText("👍 1")
        // Tapping the "👍 1" chip takes the reaction back, so Bob's copy must end with no reactions
        // at all.
        rule.onNodeWithText("👍 1").performClick()
        until("timeout") { bob.read(conv).first().first.reactions.isEmpty() }
        gone("👍 1")

        // Reply carries its quote.
        menu("from bob", "Reply")
        waitText("Replying to from bob")
        typeAndSend("my answer")
        // The reply must point at the id of the oldest message, which is "from bob".
        until("timeout") { bob.read(conv).any { it.second == "my answer" && it.first.replyToMessageId == bob.read(conv).first().first.id } }

        // Delete for everyone is offered on my messages only, and the other side sees it deleted.
        longPress("from bob")
        // The menu on Bob's message must not offer deletion for everyone.
        assertTrue(rule.onAllNodesWithText("Delete for everyone").fetchSemanticsNodes().isEmpty())
        // Reply closes the menu, and ✕ then drops the quote, so the composer is empty before the
        // next menu opens.
        rule.onNodeWithText("Reply").performClick()
        rule.onNodeWithText("✕").performClick()
        menu("final words", "Delete for everyone")
        waitText("Message deleted")
        until("timeout") { bob.read(conv).any { it.first.deletedForAllAt != null } }
        // ...and the server refuses it for someone else's message.
        val mine = bob.read(conv).first { it.second == "my answer" }.first.id
        try { bob.call("DELETE", "/v1/conversations/$conv/messages/$mine"); fail("deleted another's message") }
        catch (e: IllegalStateException) { assertTrue(e.message, e.message!!.contains(": 403")) }
    }

    /**
     * The reply is armed before 25 filler messages arrive, so the link message quotes "the start".
     * By then "the start" has scrolled out of the composed list.
     */
    @Test fun aReplyQuoteJumpsToItsMessageAndALinkOpens() {
        val (bob, conv, _) = openChatWithBob()
        bob.send(conv, "the start")
        waitText("the start")
        menu("the start", "Reply")
        repeat(25) { bob.send(conv, "filler $it") }
        waitText("filler 24")
        typeAndSend("https://example.org/page")
        gone("the start")
        rule.onNodeWithText("https://example.org/page").performClick()
        // Drains every recorded started activity until one is a VIEW intent for the tapped link.
        until("link opened") {
            generateSequence { shadowOf(ctx as Application).nextStartedActivity }.any { it.action == Intent.ACTION_VIEW && it.dataString == "https://example.org/page" }
        }
        // Tapping the quote must bring its message back into the composed list.
        rule.onNodeWithText("↪ Bob: the start").performClick()
        until("jumped") { rule.onAllNodesWithText("the start").fetchSemanticsNodes().isNotEmpty() }
    }

    // Robolectric's screen is 320 dp wide: the selection bar wraps its last buttons onto a second line.
    @Test fun inSelectionAQuoteTapSelectsAndTheBarDeletesTheSelected() {
        val (bob, conv, _) = openChatWithBob()
        bob.send(conv, "first words")
        waitText("first words")
        menu("first words", "Reply")
        typeAndSend("second words")
        waitText("↪ Bob: first words")
        until("stored") { rule.onAllNodesWithText("🕓", substring = true).fetchSemanticsNodes().isEmpty() }
        menu("first words", "Select")
        rule.onNodeWithText("↪ Bob: first words").performClick()
        rule.onNodeWithText("2 selected").assertIsDisplayed()
        rule.onNodeWithText("Delete for me").assertIsDisplayed()
        rule.onNodeWithText("Delete").assertIsDisplayed().performClick()
        // Restricted to a dialog ancestor, so this matches the confirmation button and not the
        // bar's own "Delete for me".
        rule.onNode(hasText("Delete for me") and hasAnyAncestor(isDialog())).performClick()
        gone("first words")
        gone("second words")
    }

    /**
     * A single copy puts the bare text on the clipboard. Copying a selection gives one "Sender:
     * text" line per message, in list order, joined by newlines.
     */
    @Test fun copyHideSelectSearchAndForward() {
        val (bob, conv, here) = openChatWithBob()
        bob.send(conv, "alpha note")
        waitText("alpha note")
        bob.send(conv, "beta note")
        waitText("beta note")

        menu("alpha note", "Copy")
        assertEquals("alpha note", clipboard())

        // Select two and copy them with their sender.
        menu("alpha note", "Select")
        rule.onNodeWithText("beta note").performClick()
        waitText("2 selected")
        rule.onNodeWithText("Copy").performClick()
        assertEquals("Bob: alpha note\nBob: beta note", clipboard())

        // In-conversation search keeps the matching messages only.
        rule.onNodeWithText("🔍").performClick()
        // After 🔍 the first text field is taken as the search box; "beta" must leave "alpha note"
        // out of the list.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("beta")
        gone("alpha note")
        // ✕ closes the search, and the full list returns.
        rule.onNodeWithText("✕").performClick()
        waitText("alpha note")

        // Hide: gone here, still there for Bob.
        menu("alpha note", "Delete for me")
        gone("alpha note")
        // Hiding is local: Bob still decrypts the message, and it has no deletedForAllAt.
        assertTrue(bob.read(conv).any { it.second == "alpha note" && it.first.deletedForAllAt == null })

        // Forward to another conversation: sealed again for its members, who read the copy.
        val club = bob.call("POST", "/v1/conversations/", """{"display_name":"Club","initial_members":["${here.userId}"]}""")
            .substringAfter("\"id\":\"").substringBefore('"')
        menu("beta note", "Forward")
        waitText("Club")
        rule.onNodeWithText("Club").performClick()
        // Bob must read a decrypted copy in the new group that is marked as forwarded.
        until("forwarded") { bob.read(club).any { it.second == "beta note" && it.first.forwardedFromMessageId != null } }
    }

    @Test fun scheduledMessagesArePickedListedCancelledAndSentOnTime() {
        val (bob, conv, _) = openChatWithBob()
        // Only moves to the next month when the day's month differs from today's. The day is found
        // by its label in US-English "MMMM d, yyyy" form, then the picker goes on to the time
        // step.
        fun pickDay(d: LocalDate) = onScreen {
            if (d != LocalDate.now()) {
                if (d.month != LocalDate.now().month) rule.onNode(hasContentDescription("next month", substring = true)).performClick()
                rule.onNode(hasText(d.format(java.time.format.DateTimeFormatter.ofPattern("MMMM d, yyyy", java.util.Locale.US)), substring = true)).performClick()
            }
            rule.onNodeWithText("Next").performSemanticsAction(SemanticsActions.OnClick)
        }
        // A day picked and left: the picker opens again on today, where the present time is refused.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("too late")
        // A long press on Send opens the day picker instead of sending.
        longPress("Send")
        pickDay(LocalDate.now().plusDays(1))
        // A picked day is left by cancelling. The next opening is expected to start on today
        // again.
        rule.onNodeWithText("Cancel").performSemanticsAction(SemanticsActions.OnClick)
        longPress("Send")
        pickDay(LocalDate.now())
        // Scheduling on today at the present time must be refused with an on-screen message.
        rule.onNodeWithText("Schedule").performSemanticsAction(SemanticsActions.OnClick)
        waitText("Pick a time in the future", 5_000)
        rule.onNodeWithText("Cancel").performSemanticsAction(SemanticsActions.OnClick)

        // Tomorrow at this time: listed (sorted) until cancelled.
        longPress("Send")
        pickDay(LocalDate.now().plusDays(1))
        rule.onNodeWithText("Schedule").performSemanticsAction(SemanticsActions.OnClick)
        // Scheduling tomorrow lists the message with a cancel entry, and cancelling removes that
        // entry.
        waitText("Cancel scheduled message")
        rule.onNodeWithText("Cancel scheduled message").performClick()
        gone("Cancel scheduled message")

        // The server sends a scheduled message at its time, sealed as when it was written; the open chat's
        // list shows it (reloaded on Bob's message) until it goes out.
        runBlocking { MessagesRepository(ctx).schedule(conv, "on time", Instant.now().plusSeconds(5).toString()) }
        bob.send(conv, "ping")
        waitText("Cancel scheduled message")
        // Right after scheduling, Bob must not yet see the message. It has to arrive within the
        // longer wait that follows.
        assertTrue(bob.read(conv).none { it.second == "on time" })
        until("timeout", 15_000) { bob.read(conv).any { it.second == "on time" } }
        gone("Cancel scheduled message")
        // ...and refuses a time in the past.
        val r = runCatching { runBlocking { MessagesRepository(ctx).schedule(conv, "x", Instant.now().minusSeconds(60).toString()) } }
        assertTrue(r.exceptionOrNull()?.message.orEmpty().contains("400"))
    }

    /**
     * Alice drives the app while Bob and Carol act as peers. Dave only needs an account so he can
     * be found by email.
     */
    @Test fun groupSettingsRenameAddRemoveAndLeave() {
        val alice = newAccount("Alice")
        val bob = Peer(newAccount("Bob"))
        val carol = Peer(newAccount("Carol"))
        val dave = newAccount("Dave")
        switchTo(alice)
        scenarios += androidx.test.core.app.ActivityScenario.launch(MainActivity::class.java)
        waitText("Chats")
        // A group from the new-conversation screen: two people picked by lookup.
        rule.onNodeWithContentDescriptionCompat("New conversation")
        // Bob's button reads "Add to group" because it starts the group; for Carol, who joins a
        // group already under way, it reads "Add". The lookup field is cleared after each person.
        for (who in listOf(bob.acc, carol.acc)) {
            rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(who.email)
            rule.onNodeWithText("Find").performClick()
            waitText("Found: ${who.name}")
            // Once a group is under way, the next person found is simply added to it.
            rule.onNodeWithText(if (who == bob.acc) "Add to group" else "Add").performScrollTo().performClick()
            rule.onAllNodes(hasSetTextAction()).onFirst().performTextClearance()
        }
        // The second text field holds the group name.
        rule.onAllNodes(hasSetTextAction())[1].performScrollTo().performTextInput("Trio")
        rule.onNodeWithText("Create group").performScrollTo().performClick()
        // Three participants: Alice, Bob and Carol.
        waitText("3 participants")
        // Takes the first "id" in Bob's conversation list as the group.
        val conv = bob.call("GET", "/v1/conversations/").substringAfter("\"id\":\"").substringBefore('"')
        rule.onNodeWithText("Trio").performClick()
        waitText("Leave group")
        // The settings screen counts as loaded once it shows exactly two text fields; index 0 is
        // the name and index 1 is add-by-email.
        until("settings loaded") { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }

        // A failed add leaves its error until the next rename.
        rule.onAllNodes(hasSetTextAction())[1].performScrollTo().performTextInput("nobody@example.org")
        rule.onAllNodesWithText("Add to group").onFirst().performScrollTo().performClick()
        // An unknown email must surface a 404 error. Saving a rename afterwards must clear it.
        waitText("404")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextClearance()
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Quartet")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        until("timeout") { bob.call("GET", "/v1/conversations/$conv").contains("Quartet") }
        until("error cleared") { rule.onAllNodesWithText("404", substring = true).fetchSemanticsNodes().isEmpty() }
        // Back in the chat, its header has the new name.
        rule.onNodeWithText("Back").performScrollTo().performClick()
        gone("Leave group")
        waitText("Quartet")
        rule.onNodeWithText("Quartet").performClick()
        until("settings loaded") { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }

        rule.onAllNodes(hasSetTextAction())[1].performScrollTo().performTextInput(dave.email)
        rule.onAllNodesWithText("Add to group").onFirst().performScrollTo().performClick()
        waitText("Dave")
        // Removing Carol: she can no longer read the group.
        rule.onAllNodesWithText("Remove")[1].performScrollTo().performClick()
        // Carol's reads fail once she is removed, and the failure must be a 403.
        until("timeout") { runCatching { carol.messages(conv) }.isFailure }
        assertTrue(runCatching { carol.messages(conv) }.exceptionOrNull()!!.message!!.contains(": 403"))

        rule.onNodeWithText("Leave group").performScrollTo().performClick()
        waitText("Leave group?")
        // The last "Leave group" node is the dialog's confirmation, not the settings button with
        // the same label.
        rule.onAllNodesWithText("Leave group").onLast().performClick()
        waitText("Chats")
        // Bob's view of the conversation must no longer contain Alice's name.
        until("timeout") { !bob.call("GET", "/v1/conversations/$conv").contains(alice.name) }
    }

    @Test fun directInfoNicknameBlockThemeAndDelete() {
        val (bob, conv, _) = openChatWithBob()
        waitText("Bob")
        // Header long press: per-contact theme and block.
        longPressHeader("Bob")
        rule.onNodeWithText("Appearance").performClick()
        waitText("Theme for")
        rule.onNodeWithText("Close").performClick()
        longPressHeader("Bob")
        rule.onNodeWithText("Block user").performClick()
        rule.onNodeWithText("Block").performClick()
        // The block must show up in the server's block list for Bob's user id.
        until("timeout") { runBlocking { NetworkModule.api.listBlocks() }.blocks.any { it.userId == bob.userId } }

        // Tapping the header opens the contact's info: a local nickname replaces the name.
        rule.onNodeWithText("Bob").performClick()
        waitText("Share contact")
        // On the info screen, a long press on the name opens the nickname field; the nickname is
        // only shown locally.
        longPress("Bob")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Bobby")
        rule.onNodeWithText("Save").performClick()
        waitText("Bobby")
        // Delete chat: I leave it and go back to the list.
        rule.onAllNodesWithText("Delete chat").onLast().performScrollTo().performClick()
        rule.onNodeWithText("Delete").performClick()
        waitText("Chats")
        // Bob's view of the conversation must no longer mention Alice.
        until("timeout") { !bob.call("GET", "/v1/conversations/$conv").contains("Alice") }
    }
}

/**
 * Finds the node by its content description and clicks it. Throws when no node or more than one
 * node matches.
 */
private fun androidx.compose.ui.test.junit4.ComposeTestRule.onNodeWithContentDescriptionCompat(d: String) =
    onNode(androidx.compose.ui.test.hasContentDescription(d)).performClick()
