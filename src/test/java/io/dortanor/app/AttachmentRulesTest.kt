/*
 * Checks the attachment cipher, uploads with progress, the decrypted caches and the Compose
 * loaders under Robolectric. Uploads use a real signed-in account. The tests then set or clear
 * AttachmentKeyRegistry and the memory and disk caches directly, to decide where
 * loadDecryptedAttachment and the remember loaders get their bytes from. Input files are written
 * to the cache dir and passed as file URIs.
 */
package io.dortanor.app

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import io.dortanor.app.chat.ChatAttachmentUpload
import io.dortanor.app.chat.EncryptedVideoPlayer
import io.dortanor.app.chat.MediaQuality
import io.dortanor.app.chat.PendingUploadStore
import io.dortanor.app.chat.loadDecryptedAttachment
import io.dortanor.app.chat.rememberAttachmentImageModel
import io.dortanor.app.chat.rememberDecryptedVideoBytes
import io.dortanor.app.chat.uploadAttachments
import io.dortanor.app.crypto.AttachmentCipher
import io.dortanor.app.crypto.AttachmentKeyRegistry
import io.dortanor.app.crypto.DecryptedAttachmentCache
import io.dortanor.app.crypto.DecryptedAttachmentDiskCache
import io.dortanor.app.net.MessageDTO
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttachmentRulesTest {
    @get:Rule val rule = appComposeRule(effectsOnMain = false)
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Overwrites any existing cache file with the same name.
     */
    private fun fileOf(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(ctx.cacheDir, name).apply { writeBytes(bytes) })

    @Test fun cipherRoundTripsAndRejectsWrongKeyTamperingAndTruncation() {
        val key = AttachmentCipher.newKey()
        val plain = Random.nextBytes(1000)
        val blob = AttachmentCipher.encrypt(key, plain)
        // 1000 plain bytes give 1028: 12 bytes before the payload and 16 after it.
        assertEquals(12 + 1000 + 16, blob.size)
        assertArrayEquals(plain, AttachmentCipher.decrypt(key, blob))
        assertTrue("a new nonce each time", !AttachmentCipher.encrypt(key, plain).contentEquals(blob))
        assertNull(AttachmentCipher.decrypt(AttachmentCipher.newKey(), blob))
        // Byte 40 lies inside the encrypted payload, so changing it must fail authentication.
        assertNull(AttachmentCipher.decrypt(key, blob.copyOf().also { it[40] = (it[40] + 1).toByte() }))
        // 27 bytes is one short of the 28 that even an empty payload needs.
        assertNull(AttachmentCipher.decrypt(key, blob.copyOf(27)))
        // A key cut to 16 bytes is rejected as well.
        assertNull(AttachmentCipher.decrypt(key.copyOf(16), blob))
    }

    @Test fun uploadReportsProgressAndTheBlobDecryptsOnlyWithItsKey() = runBlocking {
        signIn(newAccount("Uploader"))
        val plain = Random.nextBytes(100_000)
        val progress = mutableListOf<Float>()
        val up = ChatAttachmentUpload.uploadFile(ctx, fileOf("doc.bin", plain), "application/pdf", onProgress = { progress += it })
        // More than two callbacks, never decreasing, with the last one at exactly 1.
        assertTrue(progress.toString(), progress.size > 2 && progress.zipWithNext().all { (a, b) -> a <= b })
        assertEquals(1f, progress.last())
        assertArrayEquals(up.key, AttachmentKeyRegistry.get(up.id))

        DecryptedAttachmentCache.clear(); DecryptedAttachmentDiskCache.clear(ctx)
        // With both caches empty, this read downloads the blob and decrypts it with the registered
        // key.
        assertArrayEquals(plain, loadDecryptedAttachment(ctx, up.id))
        // The second read comes from the caches: it works even with the key gone.
        AttachmentKeyRegistry.put(up.id, AttachmentCipher.newKey())
        DecryptedAttachmentCache.clear()
        // The wrong key is never used, because the disk copy is still present.
        assertArrayEquals(plain, loadDecryptedAttachment(ctx, up.id))
        // With a wrong key and no cached copy, nothing decrypts.
        DecryptedAttachmentCache.clear(); DecryptedAttachmentDiskCache.clear(ctx)
        assertNull(loadDecryptedAttachment(ctx, up.id))
        // 100,000 bytes against a 1000-byte limit must fail.
        assertThrows { ChatAttachmentUpload.uploadFile(ctx, fileOf("big.bin", plain), "application/pdf", maxBytes = 1000) }
    }

    @Test fun uploadsOfAMessageReportUnderOneIndexRangeImagesFirst() = runBlocking {
        signIn(newAccount("Batch"))
        val echo = MessageDTO(id = "local-batch", conversationId = "c", senderUserId = "u", contentType = "text/plain", sentAt = "2026-01-01T00:00:00Z")
        val png = File("stubs/stickers/basic/sun.png").readBytes()
        val images = listOf(fileOf("a.png", png))
        val files = listOf(fileOf("b.txt", "hello".toByteArray()) to "text/plain", fileOf("c.txt", "world".toByteArray()) to "text/plain")
        // Seeds one pending entry per attachment at progress 0 under the echo's id; the upload
        // raises each to 1.
        PendingUploadStore.put(echo.id, (images.map { it to "image/png" } + files).map { (u, m) ->
            PendingUploadStore.Entry(u, m, PendingUploadStore.Stage.Uploading, 0f)
        })
        val results = uploadAttachments(images, files, ctx as android.app.Application, MediaQuality.Compressed, echo)
        assertEquals(3, results.size)
        assertEquals(listOf(1f, 1f, 1f), PendingUploadStore.get(echo.id)!!.map { it.progress })
        // Results follow the order images then files, so index 2 is the second file.
        assertArrayEquals("world".toByteArray(), loadDecryptedAttachment(ctx, results[2].id))
        // The store is shared state, so the entry is removed to keep it from other tests.
        PendingUploadStore.remove(echo.id)
    }

    @Test fun videoAndImageLoadersFollowTheAttachmentAndKeyTheyAreGiven() {
        signIn(newAccount("Viewer"))
        val plain = List(2) { Random.nextBytes(5_000) }
        val up = plain.mapIndexed { i, p -> runBlocking { ChatAttachmentUpload.uploadFile(ctx, fileOf("clip$i.mp4", p), "video/mp4") } }
        // With no key known and nothing cached, the first load cannot decrypt.
        AttachmentKeyRegistry.clear(); DecryptedAttachmentCache.clear(); DecryptedAttachmentDiskCache.clear(ctx)
        var id by mutableStateOf(up[0].id)
        var pass by mutableStateOf(0)
        var video: ByteArray? = null
        var image: Any? = null
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        host.setContent {
            check(pass >= 0)  // a new pass composes again, reading the key registry as it is then
            video = rememberDecryptedVideoBytes(id).value
            image = rememberAttachmentImageModel(id).value
            EncryptedVideoPlayer(id, "video/mp4")
        }
        // Depth-first search of the view tree for the first PlayerView.
        fun playerView(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { playerView(g.getChildAt(it)) } }
        // Loaded before its key is known, then again once the key comes: the video decrypts.
        rule.waitUntil(10_000) { video != null }
        AttachmentKeyRegistry.put(up[0].id, up[0].key)
        pass++
        rule.waitForIdle()
        rule.waitUntil(10_000) { video.contentEquals(plain[0]) && (image as? ByteArray).contentEquals(plain[0]) }
        // Another attachment whose bytes are in memory: both loaders and the player's view follow it.
        AttachmentKeyRegistry.put(up[1].id, up[1].key)
        // With the bytes already in memory, the switch settles within one idle pass.
        DecryptedAttachmentCache.put(up[1].id, plain[1])
        val firstPlayer = playerView(host.window.decorView)!!.player
        id = up[1].id
        rule.waitForIdle()
        assertArrayEquals(plain[1], video)
        assertArrayEquals(plain[1], image as ByteArray)
        // Changing the id gives the view a new player instead of reusing the first.
        assertTrue(playerView(host.window.decorView)!!.player !== firstPlayer)
    }

    private suspend fun assertThrows(block: suspend () -> Unit) {
        // runCatching catches any Throwable, assertion errors included.
        val failed = runCatching { block() }.isFailure
        assertTrue("expected a failure", failed)
    }
}
