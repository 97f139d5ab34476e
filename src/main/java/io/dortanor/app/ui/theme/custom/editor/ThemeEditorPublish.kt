package io.dortanor.app.ui.theme.custom.editor

import androidx.compose.runtime.MutableState
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.ThemeCatalogPublishRequest
import io.dortanor.app.ui.theme.custom.CustomTheme
import io.dortanor.app.ui.theme.custom.CustomThemeCodec

/** Encodes [workingState] + [bytes] (captured snapshot PNG) into a
 *  [ThemeCatalogPublishRequest] and sends it to the catalog API.
 *  Toasts on success and surfaces [errorMessageState] on failure.
 *  Always clears [publishingState], [snapshotRequestedState], and
 *  [pendingPublishPreviewState] in the finally block. */
internal suspend fun publishThemeFromEditor(
    bytes: ByteArray,
    ctx: android.content.Context,
    workingState: MutableState<CustomTheme>,
    errorMessageState: MutableState<String?>,
    publishingState: MutableState<Boolean>,
    snapshotRequestedState: MutableState<Boolean>,
    pendingPublishPreviewState: MutableState<ByteArray?>,
) {
    try {
        // The codec's theme text is UTF-8 encoded, then Base64 with NO_WRAP so neither payload
        // contains line breaks. Publishing from here always marks the theme public.
        val req = ThemeCatalogPublishRequest(
            name = workingState.value.name,
            isDark = workingState.value.isDark,
            isPublic = true,
            tags = workingState.value.tags,
            bodyBase64 = android.util.Base64.encodeToString(
                CustomThemeCodec.encode(workingState.value).toByteArray(Charsets.UTF_8),
                android.util.Base64.NO_WRAP,
            ),
            previewBase64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP),
            previewMime = "image/png",
        )
        NetworkModule.api.publishTheme(req)
        // Reached only when publishTheme returns without throwing.
        android.widget.Toast.makeText(ctx, "Theme published", android.widget.Toast.LENGTH_SHORT).show()
    } catch (t: Throwable) {
        // Leaving the editor cancels the publish; that is no failure to report.
        if (t is kotlinx.coroutines.CancellationException) throw t
        // A throwable with no message yields "Publish failed: null".
        errorMessageState.value = "Publish failed: ${t.message}"
    } finally {
        // Runs on success, failure and cancellation, so the editor is never left stuck in a
        // publishing state.
        publishingState.value = false
        snapshotRequestedState.value = false
        pendingPublishPreviewState.value = null
    }
}
