package io.dortanor.app.chat

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Transcodes a video into an MP4 using Media3's [Transformer]. Caps the height
 * to 720 px (keeping aspect) and targets an AVC/H.264 + AAC MP4.
 *
 * [Transformer] must be driven from the main thread; the suspension point only
 * awaits completion, so the listener's callback thread is irrelevant as long as
 * we complete the deferred from a listener callback.
 */
object VideoTranscoder {
    private const val MAX_EDGE = 1280
    private const val TARGET_VIDEO_BITRATE = 2_000_000
    private const val OUT_DIR = "transcode"

    /**
     * Runs on the main thread because Transformer must be driven from it; the call suspends until
     * export finishes or fails.
     */
    suspend fun transcode(
        context: Context,
        source: Uri,
        onProgress: (Float) -> Unit = {},
    ): File = withContext(Dispatchers.Main) {
        val outDir = File(context.cacheDir, OUT_DIR).apply { if (!exists()) mkdirs() }
        val outFile = File(outDir, "video-${System.currentTimeMillis()}.mp4")

        val transformer = Transformer.Builder(context)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .build()

        val presentation = Presentation.createForHeight(720)
        val edited = EditedMediaItem.Builder(MediaItem.fromUri(source))
            .setEffects(Effects(emptyList(), listOf(presentation)))
            .build()
        val composition = Composition.Builder(EditedMediaItemSequence.Builder(edited).build()).build()

        val deferred = CompletableDeferred<File>()

        // The listener is attached before start() so an export that completes quickly still
        // completes the deferred.
        transformer.addListener(object : Transformer.Listener {
            override fun onCompleted(c: Composition, result: ExportResult) {
                deferred.complete(outFile)
            }

            override fun onError(
                c: Composition,
                result: ExportResult,
                ex: ExportException
            ) {
                // Completing exceptionally makes await() rethrow the ExportException to the
                // caller.
                deferred.completeExceptionally(ex)
            }
        })

        transformer.start(composition, outFile.absolutePath)

        // Polls every 250 ms as a child of the withContext scope and stops once the deferred
        // completes.
        val progressJob = launch {
            val holder = ProgressHolder()
            while (isActive && !deferred.isCompleted) {
                val state = transformer.getProgress(holder)
                if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                    // holder.progress is a percentage from 0 to 100, so 45 is reported as 0.45.
                    onProgress(holder.progress / 100f)
                }
                kotlinx.coroutines.delay(250)
            }
        }

        try {
            val result = deferred.await()
            // Reported explicitly because polling can stop before a final 100 is observed.
            onProgress(1f)
            result
        } finally {
            // withContext waits for its children, so the poller is cancelled here, including when
            // await() throws or the caller is cancelled. An export still running when the caller is
            // cancelled is stopped and its partial file removed.
            progressJob.cancel()
            if (!deferred.isCompleted) { transformer.cancel(); outFile.delete() }
        }
    }
}
