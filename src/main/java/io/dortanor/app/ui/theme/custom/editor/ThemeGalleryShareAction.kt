/*
 * Downloads a catalog entry's theme body and offers it through the Android share sheet, all inside
 * one coroutine launched on the given scope. The bytes are fetched and written on the IO
 * dispatcher, then passed to the receiving app as a FileProvider content URI.
 */
package io.dortanor.app.ui.theme.custom.editor

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.ThemeCatalogEntryDTO
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Downloads the theme body of [dto] into `cache/themes/<id>.scthemecustom` and hands it to the
 * system share sheet.
 */
class ThemeGalleryShareAction(
    private val scope: CoroutineScope,
    private val dto: ThemeCatalogEntryDTO,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching {
                val file = withContext(Dispatchers.IO) {
                    val bytes = NetworkModule.api.getThemeCatalogBody(dto.id).use { it.bytes() }
                    // The same entry id always maps to the same file name, so sharing it again
                    // overwrites the earlier copy.
                    File(ctx.cacheDir, "themes").apply { mkdirs() }
                        .let { File(it, "${dto.id}.scthemecustom") }
                        .apply { writeBytes(bytes) }
                }
                // getUriForFile throws when no provider with this authority covers the file; that
                // ends in onFailure just like a network error.
                val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
                val send = Intent(Intent.ACTION_SEND)
                    .setType("application/json")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when ctx is not an Activity
                // context.
                ctx.startActivity(
                    Intent.createChooser(send, dto.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }.onFailure {
                Toast.makeText(ctx, "Couldn't share theme: ${it.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
