/*
 * Drives the attachment flows of a direct chat end to end with Robolectric and Compose test rules.
 * Alice sends images, video, files, links, locations, contacts and stickers, and Bob then reads
 * the same conversation on the same install to view, share, forward or save them. Setup signs Bob
 * in first to capture his session, then switches to Alice and creates the conversation. asBob
 * later restores that session after clearing the attachment key registry and both decrypted
 * caches. Picker results are answered through the shadow activity's pending result request, shared
 * or opened bytes are read back from the intent the app starts, and waits idle the main looper
 * where work is posted there.
 */
package io.dortanor.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.dortanor.app.chat.ConversationRepository
import io.dortanor.app.chat.LookupMethod
import io.dortanor.app.chat.MessagesRepository
import io.dortanor.app.chat.UserRepository
import io.dortanor.app.crypto.AttachmentKeyRegistry
import io.dortanor.app.crypto.DecryptedAttachmentCache
import io.dortanor.app.crypto.DecryptedAttachmentDiskCache
import io.dortanor.app.storage.SessionStore
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The contacts provider of the device: one contact with a phone and an e-mail. */
class FakeContacts : ContentProvider() {
    /**
     * Mutable and shared by every instance. A test can change it before registering the provider,
     * and each address becomes its own row in the e-mail query.
     */
    companion object { /** The email addresses in the contact book. */ var emails = listOf("carol@mail.test") }
    override fun onCreate() = true
    /**
     * Selection, selection arguments and sort order are ignored, so every query of one kind
     * returns the same rows, with columns exactly as in the projection.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor = MatrixCursor(p).apply {
        // Each row holds the asked-for columns only: a number or address, then its type.
        fun row(vararg v: Any) = addRow(v.take(columnCount))
        // The branch is chosen by URI prefix. The phone data URI gives one mobile row and the
        // e-mail data URI gives one work row per entry in emails. Any other URI, such as the
        // contact URI the picker answer carries, gives the id and display-name row.
        when {
            uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString()) ->
                row("+34 600 111 222", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
            uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString()) ->
                emails.forEach { row(it, ContactsContract.CommonDataKinds.Email.TYPE_WORK) }
            else -> row("7", "Carol Contact")
        }
    }
    /**
     * Writes change nothing: insert yields no URI, and delete and update report zero rows.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/**
 * Native graphics mode lets BitmapFactory decode real pixels, which the image test compares.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AttachmentJobsTest {
    @get:Rule val rule = appComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var bob: Account
    private lateinit var conv: String
    /**
     * Captured in setup while Bob is signed in, so asBob can restore it after Alice's session has
     * replaced it.
     */
    private lateinit var bobSession: SessionStore.Session

    @Before fun directChat() {
        // FileProvider keeps each authority's roots statically; each test has its own cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Registers these extension-to-type mappings, so that type lookups for the picked files'
        // extensions resolve.
        listOf("png" to "image/png", "mp4" to "video/mp4", "pdf" to "application/pdf", "jpg" to "image/jpeg")
            .forEach { (e, m) -> shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(e, m) }
        bob = newAccount("Bob")
        // Bob's device on this install is known before anything is sent; he comes back to it later.
        signIn(bob)
        // Setup fails here if signing in left no session to load.
        bobSession = SessionStore.get(app).load()!!
        signOutLocally()
        signIn(newAccount("Alice"))
        // Alice creates the conversation with Bob as the only other member, found through a lookup
        // by his e-mail.
        conv = runBlocking {
            ConversationRepository().create(null, listOf(UserRepository().lookup(LookupMethod.Email, bob.email).userId), "direct").id
        }
    }

    /**
     * Matches by substring and returns as soon as at least one node contains the text.
     */
    private fun waitText(text: String, timeoutMs: Long = 20_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Opens the activity straight into the test's conversation and waits for the screen to show
     * "Message" before running the block. use closes the scenario afterwards.
     */
    private fun open(block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("conversation_id", conv)).use {
            waitText("Message"); block(it)
        }

    private fun attach(item: String) {
        rule.onNodeWithText("📎").performClick()
        rule.onNodeWithText(item).performClick()
        // Idling here lets the picker launch be recorded before pickerAnswers reads it.
        rule.waitForIdle()
    }

    /** The system picker's answer: [files] (in the app's cache) as content uris of the app's FileProvider. */
    private fun pickerAnswers(s: ActivityScenario<MainActivity>, vararg files: File) = s.onActivity { a ->
        val uris = files.map { FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", it) }
        // The first URI goes in data, and every URI goes in clipData, so both single-pick and
        // multi-pick readers see the files. With three files, data is uri0 and the clip holds
        // uri0, uri1 and uri2.
        val data = Intent().setData(uris[0]).apply {
            clipData = ClipData.newRawUri(null, uris[0]).also { c -> uris.drop(1).forEach { c.addItem(ClipData.Item(it)) } }
        }
        val sa = shadowOf(a)
        // Consumes the latest startActivityForResult and answers it with RESULT_OK, so attach must
        // have launched a picker first.
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    /**
     * Creates the folder if it is missing and overwrites any earlier file with the same name.
     */
    private fun cacheFile(name: String, bytes: ByteArray) =
        File(app.cacheDir, "shared/picked").apply { mkdirs() }.resolve(name).apply { writeBytes(bytes) }

    private fun sendPicked(s: ActivityScenario<MainActivity>, item: String, vararg files: File) {
        attach(item)
        pickerAnswers(s, *files)
        // Matching Send only inside a dialog keeps it apart from the composer's own Send button.
        rule.onNode(hasText("Send") and hasAnyAncestor(isDialog())).performClick()
        sent()
    }

    /**
     * Waits until no node shows the clock glyph that marks a message on its way. It also passes at
     * once if the clock never appeared.
     */
    private fun sent() = rule.waitUntil(60_000) { rule.onAllNodesWithText("🕓", substring = true).fetchSemanticsNodes().isEmpty() }

    /** Bob on this device, with no attachment key or decrypted copy left from the sender's side. */
    private fun asBob(block: (ActivityScenario<MainActivity>) -> Unit) {
        // Order matters. Alice is signed out and the in-memory keys and decrypted copies are
        // dropped before Bob's session returns, so Bob's screens must fetch and decrypt what he
        // received.
        signOutLocally()
        AttachmentKeyRegistry.clear(); DecryptedAttachmentCache.clear(); DecryptedAttachmentDiskCache.clear(app)
        SessionStore.get(app).save(bobSession)
        open(block)
    }

    /** The bytes behind the uri of the next intent the app starts with [action] (a chooser's stream or a view's data). */
    private fun bytesStartedWith(action: String): ByteArray {
        // Holds the match found by the polling loop below.
        var found: Intent? = null
        rule.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle() // the app starts it from Dispatchers.Main: run the posted work
            // Drains started intents until one with the action appears. Intents with other actions
            // read before it are discarded, and any after it stay queued.
            found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == action }
            found != null
        }
        // A chooser wraps the real intent in EXTRA_INTENT. A view intent has none, so the intent
        // itself is used.
        val inner = found!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: found!!
        // A share carries the URI as EXTRA_STREAM, and a view carries it as data.
        val uri = inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: inner.data!!
        return app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    @Test fun anImageIsSentEncryptedAndTheReceiverViewsAndSharesIt() {
        val png = File("stubs/stickers/basic/sun.png").readBytes()
        open { sendPicked(it, "Photos and videos", cacheFile("photo.png", png)) }
        asBob {
            rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("Attachment").fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodesWithContentDescription("Attachment").onFirst().performClick()
            rule.onNodeWithText("Share").performClick()
            val jpeg = bytesStartedWith(Intent.ACTION_CHOOSER)
            // The shared copy is decoded as an image and compared with the sent PNG by size and by
            // one sample pixel.
            val (sent, got) = BitmapFactory.decodeByteArray(png, 0, png.size) to BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            assertEquals(sent.width to sent.height, got.width to got.height)
            val (a, b) = sent.getPixel(32, 32) to got.getPixel(32, 32)
            // Shifts of 16, 8 and 0 pick red, green and blue from the ARGB int, ignoring alpha.
            // Each channel may differ by up to 6 for lossy re-encoding; 0xFFFF8000 gives 255, 128
            // and 0.
            listOf(16, 8, 0).forEach { sh -> assertEquals((a shr sh and 255).toDouble(), (b shr sh and 255).toDouble(), 6.0) }
            // Forward from the viewer: the message carrying the image goes on, image included.
            rule.onNodeWithText("Forward").performClick()
            val picked = hasText("Alice") and hasAnyAncestor(isDialog())
            // The dialog lists chats loaded from work posted to the main looper, so the looper is
            // idled on each poll.
            rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodes(picked).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(picked).performClick()
            rule.waitUntil(15_000) {
                shadowOf(Looper.getMainLooper()).idle()
                // Passes once a message in the conversation has a forwarded-from id and exactly
                // one attachment.
                runBlocking { MessagesRepository(app).listRecent(conv) }.any { it.forwardedFromMessageId != null && it.attachments.size == 1 }
            }
        }
    }

    @Test fun aVideoIsSentAndTheReceiverGetsTheSameBytes() {
        // Random bytes make byte-for-byte equality prove that the video was passed through
        // unchanged.
        val video = Random.nextBytes(50_000)
        open { sendPicked(it, "Photos and videos", cacheFile("clip.mp4", video)) }
        asBob {
            waitText("▶")
            rule.onNodeWithText("▶", substring = true).performClick()
            rule.onNodeWithText("Share").performClick()
            assertArrayEquals(video, bytesStartedWith(Intent.ACTION_CHOOSER))
        }
    }

    @Test fun aFileIsSentAndTheReceiverOpensTheSameBytes() {
        // A PDF header followed by random bytes, so the received file must match exactly.
        val pdf = "%PDF-1.4 a small document".toByteArray() + Random.nextBytes(3000)
        open { sendPicked(it, "File", cacheFile("report.pdf", pdf)) }
        asBob {
            waitText("application/pdf")
            rule.onNodeWithText("application/pdf", substring = true).performClick()
            assertArrayEquals(pdf, bytesStartedWith(Intent.ACTION_VIEW))
        }
    }

    @Test fun theChatInfoMediaTabsListTheSentFileAndLink() {
        val url = "${BuildConfig.DORTANOR_HELP_URL}/about.html"
        open {
            sendPicked(it, "File", cacheFile("notes.pdf", "%PDF-1.4 notes".toByteArray()))
            // The last text-input node is taken as the composer.
            rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("plan at $url now")
            rule.onNodeWithText("Send").performClick(); sent()
            // The server's unfurl of the help page: its title under the message.
            waitText("About Dortanor")
            // Tapping the first node that reads Bob opens the screen with the media tabs, whose
            // empty photos tab is checked next.
            rule.onAllNodesWithText("Bob").onFirst().performClick()
            waitText("No photos yet.")
            rule.onNodeWithText("Documents").performClick()
            waitText("pdf")
            rule.onNodeWithText("Links").performClick()
            waitText(url)
        }
    }

    /** The picker's answer confirmed with [caption]. */
    private fun sendWithCaption(s: ActivityScenario<MainActivity>, item: String, file: File, caption: String) {
        attach(item)
        pickerAnswers(s, file)
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(caption)
        rule.onNode(hasText("Send") and hasAnyAncestor(isDialog())).performClick()
    }

    @Test fun anImageThatDoesNotDecodeShowsItsErrorAndTheSendIsRetriedWithItsPhoto() {
        open { s ->
            val photo = cacheFile("broken.png", Random.nextBytes(500))
            sendWithCaption(s, "Photos and videos", photo, "look at this")
            waitText("decode failed")
            // A failed send is not shown as on its way.
            assertEquals(0, rule.onAllNodesWithText("🕓", substring = true).fetchSemanticsNodes().size)
            // The cause goes: the picked file now holds a real image.
            photo.writeBytes(File("stubs/stickers/basic/sun.png").readBytes())
            // Retry reads the picked file again, which now holds a valid PNG.
            rule.onNodeWithText("Retry").performClick()
            sent()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("decode failed").fetchSemanticsNodes().isEmpty() }
            val repo = MessagesRepository(app)
            val got = runBlocking { repo.listRecent(conv) }
            // Exactly one message remains, carrying the caption and one JPEG attachment, so the
            // retry replaced the failed send instead of adding another.
            assertEquals(listOf("look at this" to listOf("image/jpeg")), got.map { repo.decodePlaintext(it) to it.attachments.map { a -> a.contentType } })
        }
    }

    @Test fun theSelectedMessagesAttachmentsAreSaved() {
        val outs = (1..4).map { ByteArrayOutputStream() }
        // The shadow resolver hands these streams to the app when it writes to Downloads entries 1
        // to 4.
        outs.forEachIndexed { i, o -> shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/${i + 1}"), o) }
        val files = listOf("first file" to Random.nextBytes(2000), "second file" to Random.nextBytes(3000))
        open { s ->
            files.forEach { (caption, bytes) -> sendWithCaption(s, "File", cacheFile("$caption.pdf", bytes), caption); sent() }
            // The bubbles' own actions (a touch at their middle lands on the file row).
            rule.onNodeWithText("first file").performSemanticsAction(SemanticsActions.OnLongClick)
            rule.onNodeWithText("Select").performClick()
            rule.onNodeWithText("second file").performSemanticsAction(SemanticsActions.OnClick)
            rule.onNodeWithText("Download").performClick()
            // The save runs off the main thread and reports through a toast, so the looper is
            // idled until the toast text appears.
            rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "Attachments saved" }
            // One message's file from its menu.
            rule.onNodeWithText("first file").performSemanticsAction(SemanticsActions.OnLongClick)
            rule.onNodeWithText("Save file").performClick()
            rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "Saved" }
        }
        // Both files saved from the selection land in the first two streams in either order, hence
        // the set comparison.
        assertEquals(files.map { it.second.toList() }.toSet(), outs.take(2).map { it.toByteArray().toList() }.toSet())
        // The single save from the message menu lands in the third stream.
        assertEquals(files[0].second.toList(), outs[2].toByteArray().toList())
    }

    @Test fun aLocationFixIsSentAndShown() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        // A network fix with coarse permission granted above, so the app can read a location
        // without a GPS provider.
        shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 52.520008; longitude = 13.404954; accuracy = 35.8f; time = System.currentTimeMillis()
        })
        open {
            attach("Location")
            rule.onNodeWithText("GET CURRENT LOCATION").performClick()
            // Coordinates are shown with five decimals: 52.520008 rounds to 52.52001 and 13.404954
            // to 13.40495.
            waitText("52.52001, 13.40495")
            rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("office")
            rule.onNodeWithText("SEND").performClick()
            waitText("📍 office"); sent()
        }
        // For Bob, the label and the coordinates are joined on one line.
        asBob { waitText("📍 office · 52.52001, 13.40495") }
    }

    @Test fun aContactFromTheContactsProviderIsSentAndShown() {
        // Installs FakeContacts at the contacts authority, so the app's queries reach its rows.
        Robolectric.setupContentProvider(FakeContacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        open { s ->
            attach("Contact")
            s.onActivity { a ->
                val sa = shadowOf(a)
                // The answer points at contact 7, which FakeContacts serves through its fallback
                // branch.
                sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK,
                    Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")))
            }
            waitText("📇 Carol Contact"); sent()
        }
        asBob {
            waitText("📇 Carol Contact")
            // The phone and e-mail rows are shown with the type labels FakeContacts returns.
            rule.onNodeWithText("mobile: +34 600 111 222").assertExists()
            rule.onNodeWithText("work: carol@mail.test").assertExists()
        }
    }

    @Test fun aStickerFromTheCatalogAndAnEmojiAreSent() {
        open {
            attach("Stickers and emoji")
            rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("leaf").fetchSemanticsNodes().isNotEmpty() }
            // The sticker is sent on tap, while the emoji below goes into the composer and needs
            // Send.
            rule.onNodeWithContentDescription("leaf").performClick()
            attach("Stickers and emoji")
            rule.onNodeWithText("👍").performClick()
            rule.onNodeWithText("Send").performClick()
            waitText("👍"); sent()
        }
        asBob {
            waitText("👍")
            rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("leaf").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
