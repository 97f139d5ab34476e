package io.dortanor.app.chat

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import io.dortanor.app.R
import io.dortanor.app.crypto.AttachmentCipher
import io.dortanor.app.crypto.AttachmentKeyRegistry
import io.dortanor.app.crypto.DecryptedAttachmentCache
import io.dortanor.app.crypto.DecryptedAttachmentDiskCache
import io.dortanor.app.net.NetworkModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Loads an attachment's decrypted bytes for in-memory video playback, trying the
 * memory and disk caches before downloading and decrypting the blob; null while
 * loading, empty when the bytes cannot be had.
 */
@Composable
fun rememberDecryptedVideoBytes(attachmentId: String): State<ByteArray?> {
    val context = LocalContext.current
    val key = AttachmentKeyRegistry.get(attachmentId)
    val url = remember(attachmentId) {
        "${io.dortanor.app.BuildConfig.DORTANOR_BASE_URL.trimEnd('/')}/v1/attachments/$attachmentId/blob"
    }
    val cached = remember(attachmentId) { DecryptedAttachmentCache.get(attachmentId) }

    // Keying on the key's content hash restarts the load once a key is registered for this
    // attachment, so a fetch begun without a key is repeated with decryption.
    return produceState<ByteArray?>(initialValue = cached, key1 = attachmentId, key2 = key?.contentHashCode()) {
        // The state outlives its keys: a memory-cache hit is set at once, with no disk or network
        // work, and otherwise the earlier attachment's bytes go while this one loads.
        value = cached
        if (cached != null) return@produceState
        value = withContext(Dispatchers.IO) {
            val disk = DecryptedAttachmentDiskCache.get(context, attachmentId)
            if (disk != null) {
                // Disk hits are promoted to the memory cache so later compositions skip disk
                // reads.
                DecryptedAttachmentCache.put(attachmentId, disk)
                return@withContext disk
            }
            // Any network or decryption failure yields an empty array, which the player shows as an error.
            runCatching {
                val request = Request.Builder().url(url).build()
                val response = NetworkModule.okHttp.newCall(request).execute()
                response.use { resp ->
                    if (!resp.isSuccessful) return@use null
                    val raw = resp.body?.bytes() ?: return@use null
                    // Without a registered key the body is used as downloaded and not cached, so
                    // the load once the key comes decrypts it; a null decrypt result is not cached
                    // and gives the empty array.
                    val plain = if (key != null) AttachmentCipher.decrypt(key, raw) else raw
                    if (plain != null && key != null) {
                        DecryptedAttachmentCache.put(attachmentId, plain)
                        DecryptedAttachmentDiskCache.put(context, attachmentId, plain)
                    }
                    plain
                }
            }.getOrNull() ?: ByteArray(0)
        }
    }
}

@OptIn(UnstableApi::class)
@Composable
fun EncryptedVideoPlayer(
    attachmentId: String,
    contentType: String,
    modifier: Modifier = Modifier,
) {
    val bytesState = rememberDecryptedVideoBytes(attachmentId)
    val bytes = bytesState.value
    val context = LocalContext.current
    val player = remember(attachmentId) { ExoPlayer.Builder(context).build() }

    // Releases the player when the attachment changes or the composable leaves, since a new player
    // is remembered per attachment.
    DisposableEffect(attachmentId) {
        onDispose { player.release() }
    }

    DisposableEffect(bytes) {
        if (bytes != null && bytes.isNotEmpty()) {
            // The data source reads only these bytes, so the URI below serves only as an
            // identifier.
            val factory = DataSource.Factory { ByteArrayDataSource(bytes) }
            val item = MediaItem.Builder()
                .setUri("dortanor-inmem://$attachmentId")
                .setMimeType(contentType.ifBlank { "video/mp4" })
                .build()
            val source = ProgressiveMediaSource.Factory(factory).createMediaSource(item)
            player.setMediaSource(source)
            player.prepare()
            player.playWhenReady = true
        }
        // Stops playback before new bytes are loaded or on disposal, so old media never keeps
        // playing.
        onDispose { player.stop() }
    }

    Box(modifier, contentAlignment = Alignment.Center) {
        if (bytes == null) {
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color.White)
            }
        } else if (bytes.isEmpty()) {
            Text(stringResource(R.string.video_load_error), color = Color.White)
        } else {
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        this.player = player
                        useController = true
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                    }
                },
                modifier = Modifier.fillMaxSize(),
                // The view outlives a change of attachment, so it is bound to the current player.
                update = { it.player = player },
            )
        }
    }
}
