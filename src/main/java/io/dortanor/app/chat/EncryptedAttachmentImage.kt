package io.dortanor.app.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import coil.request.ImageRequest
import io.dortanor.app.crypto.AttachmentCipher
import io.dortanor.app.crypto.AttachmentKeyRegistry
import io.dortanor.app.crypto.DecryptedAttachmentCache
import io.dortanor.app.crypto.DecryptedAttachmentDiskCache
import io.dortanor.app.net.NetworkModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Resolves the image model for an attachment: the decrypted bytes when its key is known, otherwise
 * the plain blob URL.
 */
@Composable
fun rememberAttachmentImageModel(attachmentId: String): State<Any?> {
    val context = LocalContext.current
    val key = AttachmentKeyRegistry.get(attachmentId)
    val url = remember(attachmentId) {
        io.dortanor.app.BuildConfig.DORTANOR_BASE_URL.trimEnd('/') + "/v1/attachments/" + attachmentId + "/blob"
    }
    // Previously decrypted bytes give an immediate model.
    val initialBytes: ByteArray? = if (key != null) DecryptedAttachmentCache.get(attachmentId) else null
    // Without a key there's nothing to decrypt; use the plain URL.
    val initialModel: Any? = initialBytes ?: if (key == null) url else null
    // ByteArray uses reference equality, so key the state on the content hash.
    val keyFingerprint = key?.contentHashCode()
    // The producer restarts when the attachment id or the key's content changes, discarding any
    // fetch in progress.
    return produceState<Any?>(initialModel, attachmentId, keyFingerprint) {
        // The state outlives its keys, so the model for this attachment and key replaces the earlier one.
        value = initialModel
        if (initialBytes != null) {
            return@produceState
        }
        if (key == null) {
            value = url
            return@produceState
        }
        // While this runs the value stays null when a key exists but no bytes are cached. A
        // network error, non-success status, missing body or failed decrypt also leaves it null.
        value = withContext(Dispatchers.IO) {
            // 1) disk cache keyed by attachment id, no network.
            val onDisk = DecryptedAttachmentDiskCache.get(context, attachmentId)
            if (onDisk != null) {
                // Promoting a disk hit to memory lets the next composition start with bytes.
                DecryptedAttachmentCache.put(attachmentId, onDisk)
                return@withContext onDisk
            }
            // 2) fetch ciphertext, decrypt, then fill both the memory and disk caches.
            runCatching {
                val req = Request.Builder().url(url).build()
                NetworkModule.okHttp.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use null
                    val ciphertext = resp.body?.bytes() ?: return@use null
                    // A null decrypt result skips both caches, so a failed decrypt is retried on
                    // the next load rather than remembered.
                    AttachmentCipher.decrypt(key, ciphertext)?.also {
                        DecryptedAttachmentCache.put(attachmentId, it)
                        DecryptedAttachmentDiskCache.put(context, attachmentId, it)
                    }
                }
            }.getOrNull()
        }
    }
}

@Composable
fun buildAttachmentImageRequest(attachmentId: String): ImageRequest {
    val context = LocalContext.current
    // Reading the state here recomposes and rebuilds the request once the model changes from null.
    val image by rememberAttachmentImageModel(attachmentId)
    return ImageRequest.Builder(context)
        .data(image)
        .crossfade(true)
        .build()
}
