package io.dortanor.app

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import io.dortanor.app.chat.ChatAttachmentUpload
import io.dortanor.app.chat.MediaQuality
import io.dortanor.app.chat.PendingUploadStore
import io.dortanor.app.chat.loadDecryptedAttachment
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttachmentRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun fileOf(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(ctx.cacheDir, name).apply { writeBytes(bytes) })

    @Test fun cipherRoundTripsAndRejectsWrongKeyTamperingAndTruncation() {
        val key = AttachmentCipher.newKey()
        val plain = Random.nextBytes(1000)
        val blob = AttachmentCipher.encrypt(key, plain)
        assertEquals(12 + 1000 + 16, blob.size)
        assertArrayEquals(plain, AttachmentCipher.decrypt(key, blob))
        assertTrue("a new nonce each time", !AttachmentCipher.encrypt(key, plain).contentEquals(blob))
        assertNull(AttachmentCipher.decrypt(AttachmentCipher.newKey(), blob))
        assertNull(AttachmentCipher.decrypt(key, blob.copyOf().also { it[40] = (it[40] + 1).toByte() }))
        assertNull(AttachmentCipher.decrypt(key, blob.copyOf(27)))
        assertNull(AttachmentCipher.decrypt(key.copyOf(16), blob))
    }

    @Test fun uploadReportsProgressAndTheBlobDecryptsOnlyWithItsKey() = runBlocking {
        signIn(newAccount("Uploader"))
        val plain = Random.nextBytes(100_000)
        val progress = mutableListOf<Float>()
        val up = ChatAttachmentUpload.uploadFile(ctx, fileOf("doc.bin", plain), "application/pdf", onProgress = { progress += it })
        assertTrue(progress.toString(), progress.size > 2 && progress.zipWithNext().all { (a, b) -> a <= b })
        assertEquals(1f, progress.last())
        assertArrayEquals(up.key, AttachmentKeyRegistry.get(up.id))

        DecryptedAttachmentCache.clear(); DecryptedAttachmentDiskCache.clear(ctx)
        assertArrayEquals(plain, loadDecryptedAttachment(ctx, up.id))
        // The second read comes from the caches: it works even with the key gone.
        AttachmentKeyRegistry.put(up.id, AttachmentCipher.newKey())
        DecryptedAttachmentCache.clear()
        assertArrayEquals(plain, loadDecryptedAttachment(ctx, up.id))
        // With a wrong key and no cached copy, nothing decrypts.
        DecryptedAttachmentCache.clear(); DecryptedAttachmentDiskCache.clear(ctx)
        assertNull(loadDecryptedAttachment(ctx, up.id))
        assertThrows { ChatAttachmentUpload.uploadFile(ctx, fileOf("big.bin", plain), "application/pdf", maxBytes = 1000) }
    }

    @Test fun uploadsOfAMessageReportUnderOneIndexRangeImagesFirst() = runBlocking {
        signIn(newAccount("Batch"))
        val echo = MessageDTO(id = "local-batch", conversationId = "c", senderUserId = "u", contentType = "text/plain", sentAt = "2026-01-01T00:00:00Z")
        val png = File("stubs/stickers/basic/sun.png").readBytes()
        val images = listOf(fileOf("a.png", png))
        val files = listOf(fileOf("b.txt", "hello".toByteArray()) to "text/plain", fileOf("c.txt", "world".toByteArray()) to "text/plain")
        PendingUploadStore.put(echo.id, (images.map { it to "image/png" } + files).map { (u, m) ->
            PendingUploadStore.Entry(u, m, PendingUploadStore.Stage.Uploading, 0f)
        })
        val results = uploadAttachments(images, files, ctx as android.app.Application, MediaQuality.Compressed, echo)
        assertEquals(3, results.size)
        assertEquals(listOf(1f, 1f, 1f), PendingUploadStore.get(echo.id)!!.map { it.progress })
        assertArrayEquals("world".toByteArray(), loadDecryptedAttachment(ctx, results[2].id))
        PendingUploadStore.remove(echo.id)
    }

    private suspend fun assertThrows(block: suspend () -> Unit) {
        val failed = runCatching { block() }.isFailure
        assertTrue("expected a failure", failed)
    }
}
