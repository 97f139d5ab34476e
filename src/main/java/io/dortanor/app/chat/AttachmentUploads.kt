package io.dortanor.app.chat

import android.app.Application
import android.net.Uri
import android.util.Log
import io.dortanor.app.net.MessageDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import java.io.File

/**
 * Run the uploads for every attachment of [echo] concurrently on the IO
 * dispatcher and return their results in order (images first, then files).
 *
 * Each uploader reports its progress into [PendingUploadStore.setProgress],
 * keyed by the echo's id and the attachment index. Files are indexed after
 * the images so a single attachment index spans both kinds. Errors propagate
 * out of the awaited results.
 */
internal suspend fun CoroutineScope.uploadAttachments(
    images: List<Uri>,
    files: List<Pair<Uri, String>>,
    ctx: Application,
    quality: MediaQuality,
    echo: MessageDTO,
): List<ChatAttachmentUpload.UploadResult> {
    val mediaJobs = images.mapIndexed { i, uri ->
        async(Dispatchers.IO) {
            ChatAttachmentUpload.uploadImage(ctx, uri, quality, { p ->
                PendingUploadStore.setProgress(echo.id, i, p)
            })
        }
    }
    // Files continue the images' index range: with 2 images and 1 file, the file reports under
    // index 2.
    val fileBase = images.size
    val fileJobs = files.mapIndexed { i, entry ->
        async(Dispatchers.IO) {
            val (uri, mimeType) = entry
            val index = fileBase + i
            val report: (Float) -> Unit = { PendingUploadStore.setProgress(echo.id, index, it) }
            var transcoded: File? = null
            // Only videos under Compressed quality are transcoded; every other file uploads its
            // original URI and MIME type.
            val upload = if (mimeType.startsWith("video/") &&
                quality == MediaQuality.Compressed
            ) {
                // Best-effort: if transcoding fails, upload the original
                // bytes instead. Uncompressed quality skips this entirely.
                transcoded = runCatching {
                    VideoTranscoder.transcode(ctx, uri, report)
                }.onFailure { Log.w("VideoTranscoder", "transcode failed; uploading original bytes", it) }
                    .getOrNull()
                // Transcoding is over either way; move this attachment
                // on to the Uploading stage.
                PendingUploadStore.setStage(echo.id, index, PendingUploadStore.Stage.Uploading)
                if (transcoded != null) {
                    // The transcoded output always uploads as video/mp4, and its temp file is
                    // carried along for deletion.
                    Triple(Uri.fromFile(transcoded), "video/mp4", transcoded)
                } else {
                    Triple(uri, mimeType, null)
                }
            } else {
                Triple(uri, mimeType, null)
            }
            val (uploadUri, uploadMime, cleanup) = upload
            try {
                ChatAttachmentUpload.uploadFile(ctx, uploadUri, uploadMime, onProgress = report)
            } finally {
                // Runs whether the upload succeeds or throws; `cleanup` is null for originals, so
                // only transcoder output is deleted.
                cleanup?.delete()
            }
        }
    }
    // Awaiting in creation order keeps results as images then files; a failed job's exception is
    // rethrown here.
    return (mediaJobs + fileJobs).map { it.await() }
}
