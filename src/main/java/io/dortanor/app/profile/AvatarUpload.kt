package io.dortanor.app.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Picks, resizes and uploads the chosen image as the avatar and links it to the
 * profile, then refreshes the profile on success. Errors are swallowed.
 */
internal suspend fun uploadAvatar(
    context: Context,
    uri: Uri,
    model: ProfileViewModel,
    avatarUploading: MutableState<Boolean>,
) {
    runCatching {
        PhotoUpload.pickResizeUploadAndLink(context, uri)
    }.onSuccess {
        model.refresh()
    }
    // Cleared after both success and failure, since runCatching stops upload errors from skipping
    // this line.
    avatarUploading.value = false
}
