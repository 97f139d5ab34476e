package io.dortanor.app.chat

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import io.dortanor.app.R
import io.dortanor.app.crypto.AttachmentCipher
import io.dortanor.app.crypto.AttachmentFilenameRegistry
import io.dortanor.app.crypto.AttachmentKeyRegistry
import io.dortanor.app.crypto.DecryptedAttachmentCache
import io.dortanor.app.crypto.DecryptedAttachmentDiskCache
import io.dortanor.app.net.AttachmentSummaryDTO
import io.dortanor.app.net.MessageDTO
import io.dortanor.app.net.NetworkModule
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Decrypted bytes of an attachment: memory cache, then disk cache, then the blob fetched and decrypted. */
internal suspend fun loadDecryptedAttachment(ctx: Context, id: String): ByteArray? = withContext(Dispatchers.IO) {
    DecryptedAttachmentCache.get(id)?.let { return@withContext it }
    DecryptedAttachmentDiskCache.get(ctx, id)?.let { DecryptedAttachmentCache.put(id, it); return@withContext it }
    val key = AttachmentKeyRegistry.get(id) ?: return@withContext null
    val url = io.dortanor.app.BuildConfig.DORTANOR_BASE_URL.trimEnd('/') + "/v1/attachments/$id/blob"
    runCatching {
        NetworkModule.okHttp.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) null else resp.body?.bytes()?.let { AttachmentCipher.decrypt(key, it) }
        }
    }.getOrNull()?.also {
        DecryptedAttachmentCache.put(id, it)
        DecryptedAttachmentDiskCache.put(ctx, id, it)
    }
}

private fun fileNameOf(att: AttachmentSummaryDTO): String = AttachmentFilenameRegistry.get(att.id)
    ?: (att.id + (MimeTypeMap.getSingleton().getExtensionFromMimeType(att.contentType)?.let { ".$it" } ?: ""))

/** Decrypts into the app cache and returns a FileProvider uri for it, or null. */
private suspend fun sharedUriOf(ctx: Context, att: AttachmentSummaryDTO): Uri? {
    val bytes = loadDecryptedAttachment(ctx, att.id) ?: return null
    val file = withContext(Dispatchers.IO) {
        File(File(ctx.cacheDir, "shared/${att.id}").apply { mkdirs() }, fileNameOf(att)).apply { writeBytes(bytes) }
    }
    return FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
}

private suspend fun saveToStorage(ctx: Context, att: AttachmentSummaryDTO): Boolean {
    val bytes = loadDecryptedAttachment(ctx, att.id) ?: return false
    val name = fileNameOf(att)
    return withContext(Dispatchers.IO) {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val collection = when {
                    att.contentType.startsWith("image/") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    att.contentType.startsWith("video/") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
                }
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, att.contentType)
                }
                val uri = ctx.contentResolver.insert(collection, values)!!
                ctx.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
                File(dir, name).writeBytes(bytes)
            }
        }.isSuccess
    }
}

internal suspend fun saveSingleAttachment(ctx: Context, att: AttachmentSummaryDTO) {
    val ok = saveToStorage(ctx, att)
    toast(ctx, if (ok) R.string.chat_msg_saved else R.string.chat_msg_save_failed)
}

internal suspend fun saveManyAttachments(ctx: Context, msgs: List<MessageDTO>) {
    val ok = msgs.flatMap { it.attachments }.map { saveToStorage(ctx, it) }.all { it }
    toast(ctx, if (ok) R.string.chat_selection_saved else R.string.chat_msg_save_failed)
}

private suspend fun toast(ctx: Context, text: Int) =
    withContext(Dispatchers.Main) { Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show() }

internal suspend fun shareSingleAttachment(ctx: Context, att: AttachmentSummaryDTO) {
    val uri = sharedUriOf(ctx, att) ?: return toast(ctx, R.string.chat_msg_save_failed)
    val send = Intent(Intent.ACTION_SEND).setType(att.contentType)
        .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    withContext(Dispatchers.Main) { ctx.startActivity(Intent.createChooser(send, ctx.getString(R.string.chat_attachment_share))) }
}

/** Opens a file attachment in another app; with no app to open it, saves it instead. */
internal suspend fun openFileAttachment(ctx: Context, att: AttachmentSummaryDTO) {
    val uri = sharedUriOf(ctx, att) ?: return toast(ctx, R.string.chat_msg_save_failed)
    val opened = withContext(Dispatchers.Main) {
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, att.contentType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }
    if (!opened) {
        toast(ctx, R.string.chat_msg_no_viewer_saving)
        saveSingleAttachment(ctx, att)
    }
}
