/*
 * Drives the app's global search in Robolectric against the backend the test helpers reach. Most
 * tests sign in an account, launch the app, open Search from the drawer, type into the search
 * field and check what the screen shows. One test skips the UI and drives GlobalSearchViewModel
 * and NewConversationViewModel directly, idling the main looper by hand so that query changes and
 * network answers happen in a fixed order. UUID suffixes keep names unique, so hits left from
 * earlier runs on the same backend can't match.
 */
package io.dortanor.app

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import io.dortanor.app.chat.ChannelRepository
import io.dortanor.app.chat.GlobalSearchViewModel
import io.dortanor.app.chat.LookupMethod
import io.dortanor.app.chat.NewConversationViewModel
import io.dortanor.app.net.CreateChannelRequest
import io.dortanor.app.net.NetworkModule
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchTest {
    @get:Rule val rule = appComposeRule(effectsOnMain = false)

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The search field's label, used to type into the field and waited for to know the screen is
     * open.
     */
    private val field = "Search people and channels"

    private fun openSearch() { rule.openFromDrawer("Search"); rule.see(field) }

    /**
     * Two characters is under the five the hint asks for. The IME action then searches anyway, and
     * a twelve-character replacement passes the minimum but still finds nothing.
     */
    @Test fun shortQueryHintsAndNothingFoundSaysSo() {
        signOutLocally(); signIn(newAccount("Tom"))
        launchApp().use {
            openSearch()
            rule.onNodeWithText(field).performTextInput("zq")
            rule.see("Type at least 5 characters to search.")
            // The search key searches even a short query.
            rule.onNodeWithText("zq").performImeAction()
            rule.see("No results.")
            // The field is found by the text it now holds.
            rule.onNodeWithText("zq").performTextReplacement("zqxwv nobody")
            rule.see("No results.")
        }
    }

    /**
     * Both checks run the view models without a screen, so the main looper is idled by hand to
     * deliver their results.
     */
    @Test fun rules_anAnswerForAQueryOrLookupTheUserLeftIsDropped() {
        val carol = newAccount("Carol")
        signOutLocally(); signIn(newAccount("Uma"))
        // A search that the next, shorter query cancels leaves that query's hint.
        val search = GlobalSearchViewModel(ctx as Application)
        search.onQueryChanged("zqxwv nobody")
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)  // past the debounce: the request is out
        // "zq" arrives after the longer query's request has gone out; applying that late answer
        // would move the state off TooShort.
        search.onQueryChanged("zq")
        ShadowLooper.idleMainLooper()
        assertEquals(GlobalSearchViewModel.State.TooShort, search.state.value)
        // A user picked while a lookup runs stays the match when the lookup answers.
        val newConversation = NewConversationViewModel(ctx as Application)
        // The lookup for Carol's email is started, and a user is picked before its answer arrives.
        newConversation.lookup(LookupMethod.Email, carol.email)
        newConversation.pickUser("u-picked", "Picked")
        // Polls OkHttp's dispatcher until no /v1/users/lookup call is queued or running, that is,
        // until the lookup's answer has come back.
        waitUntil("lookup answered") { NetworkModule.okHttp.dispatcher.run { queuedCalls() + runningCalls() }.none { it.request().url.encodedPath == "/v1/users/lookup" } }
        // Handling of the answer is posted to the main looper, so the looper must be idled before
        // the match is read.
        ShadowLooper.idleMainLooper()
        assertEquals(NewConversationViewModel.Match.Found("u-picked", "Picked"), newConversation.match.value)
    }

    @Test fun channelHitJoinsAndOpensTheChannel() {
        // A six-character UUID suffix keeps the channel name unique on the shared backend.
        val name = "Lighthouse ${UUID.randomUUID().toString().take(6)}"
        signOutLocally(); signIn(newAccount("Ada"))
        // Ada creates the channel through ChannelRepository; Ben, who is not a member, then
        // searches for it.
        val ch = runBlocking { ChannelRepository(ctx).create(CreateChannelRequest("broadcast", name, "Keepers' notes")) }
        signOutLocally(); signIn(newAccount("Ben"))
        launchApp().use {
            openSearch()
            rule.onNodeWithText(field).performTextInput(name)
            // The channel's description is shown on its hit.
            rule.see("Keepers' notes")
            rule.onNodeWithText("Join").performClick()
            rule.see("Broadcast channel")
            rule.see(name)
        }
        // After joining, Ben's channel list holds exactly that one channel, so the Join tap joined
        // it and nothing else.
        assertEquals(listOf(ch.id), runBlocking { ChannelRepository(ctx).list() }.map { it.id })
    }

    @Test fun ownChatHitOpensThatChat() {
        val name = "Vera Lind ${UUID.randomUUID().toString().take(6)}"
        val peer = Peer(newAccount(name))
        signOutLocally(); signIn(newAccount("Wes"))
        // The peer opens a direct conversation with the user id from Wes's stored session, and its
        // message gives the chat a text to find.
        val conv = peer.direct(io.dortanor.app.auth.AuthRepository.get(ctx).currentSession()!!.userId).id
        peer.send(conv, "from our chat")
        launchApp().use {
            openSearch()
            // Too short for the server's search: my own chats match on their own.
            rule.onNodeWithText(field).performTextInput("Vera")
            rule.see("Your chats")
            // The hit is the chat row, clicked by the peer's full name.
            rule.onNodeWithText(name).performClick()
            rule.see("from our chat")
        }
    }

    @Test fun personHitOpensADirectConversation() {
        val peer = newAccount("Quentin ${UUID.randomUUID().toString().take(6)}")
        signOutLocally(); signIn(newAccount("Rae"))
        launchApp().use {
            openSearch()
            rule.onNodeWithText(field).performTextInput(peer.name)
            rule.see("Matched by name")
            rule.onNodeWithText("Matched by name").performClick()
            // The search field disappearing shows that the search screen was left for the
            // conversation.
            rule.gone(field)
        }
        val convs = runBlocking { NetworkModule.api.listConversations() }.conversations
        // The server's list must hold a direct conversation named after the peer; the list itself
        // is the failure message.
        assertTrue(convs.toString(), convs.any { it.kind == "direct" && it.displayName == peer.name })
    }
}
