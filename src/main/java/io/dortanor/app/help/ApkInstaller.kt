package io.dortanor.app.help

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import io.dortanor.app.net.NetworkModule
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Downloads a release APK and hands it off to the system installer.
 *
 * Two-step model:
 *   1. `download(context, url)` — fetch the APK bytes into the app's
 *      cache dir. Returns the File on success, null on network or IO
 *      failure.
 *   2. `launchInstaller(context, file)` — wrap the File in a content://
 *      URI via FileProvider and fire an `ACTION_VIEW` intent with the
 *      APK MIME type. The system installer's consent dialog appears.
 */
object ApkInstaller {
    private const val TAG = "ApkInstaller"

    /**
     * Download `url` to the app's APK cache directory and return the File.
     * Streams to disk — we don't load the whole APK into memory.
     *
     * This function is `suspend` and dispatches to IO internally.
     */
    suspend fun download(context: Context, url: String): File? = withContext(Dispatchers.IO) {
        runCatching {
            val dir = File(context.cacheDir, "apk").apply { mkdirs() }
            val out = File(dir, "dortanor-latest.apk")
            val tmp = File(dir, "dortanor-latest.apk.part")
            val req = Request.Builder().url(url).get().build()
            NetworkModule.okHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val body = resp.body ?: return@withContext null
                body.byteStream().use { input ->
                    FileOutputStream(tmp).use { output ->
                        input.copyTo(output)
                    }
                }
            }
            // Replace the previous APK with the finished download.
            if (out.exists()) out.delete()
            tmp.renameTo(out)
            out
        }.getOrElse { e ->
            Log.w(TAG, "apk download: ${e.message}")
            null
        }
    }

    /**
     * Fire an ACTION_VIEW intent on the downloaded APK so the system
     * package installer takes over. Failures to start it are logged.
     */
    fun launchInstaller(context: Context, apk: File) {
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apk
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            )
        }
        runCatching { context.startActivity(intent) }
            .onFailure { Log.w(TAG, "installer intent: ${it.message}") }
    }
}
