/*
 * Keeps the profile returned by repo.mine(), that user's photo list, an error message and a saving
 * flag as state flows for the UI, and loads the profile and photos when the view model is created.
 * Each action launches in viewModelScope, clears the error, calls the repository or the network
 * API, and on success replaces the profile. Failures store the exception message, or a fixed
 * fallback text, in error. The save actions raise saving for the duration of the call, and their
 * onDone callbacks run only after success.
 */
package io.dortanor.app.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.PrivacyDTO
import io.dortanor.app.net.ProfileDTO
import io.dortanor.app.net.ProfilePatchRequest
import io.dortanor.app.net.UserPhotoDTO
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProfileViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = ProfileRepository()

    private val _profile = MutableStateFlow<ProfileDTO?>(null)
    val profile: StateFlow<ProfileDTO?> = _profile.asStateFlow()

    private val _photos = MutableStateFlow<List<UserPhotoDTO>>(emptyList())
    val photos: StateFlow<List<UserPhotoDTO>> = _photos.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    /**
     * Loading starts here, so observers receive data without having to call refresh themselves.
     */
    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            _error.value = null
            runCatching { repo.mine() }
                .onSuccess { p ->
                    _profile.value = p
                    // Photos are fetched only after the profile loads, because they need its
                    // userId; if this call fails, the previous list stays in place and no error is
                    // set.
                    runCatching { NetworkModule.api.listUserPhotos(p.userId) }
                        .onSuccess { _photos.value = it.photos }
                }
                .onFailure { _error.value = it.message ?: "load failed" }
        }
    }

    fun save(patch: ProfilePatchRequest, onDone: () -> Unit) {
        viewModelScope.launch {
            _saving.value = true
            _error.value = null
            runCatching { repo.patch(patch) }
                .onSuccess { p ->
                    _profile.value = p
                    onDone()
                }
                .onFailure { _error.value = it.message ?: "save failed" }
            // This runs after either branch, because runCatching keeps exceptions from skipping
            // it.
            _saving.value = false
        }
    }

    /** Privacy-only save. */
    fun savePrivacy(privacy: PrivacyDTO, onDone: () -> Unit) {
        viewModelScope.launch {
            _saving.value = true
            _error.value = null
            runCatching { repo.updatePrivacy(privacy) }
                .onSuccess { p ->
                    _profile.value = p
                    onDone()
                }
                .onFailure { _error.value = it.message ?: "save failed" }
            _saving.value = false
        }
    }

    /** Combined profile + privacy save.
     *  Patches the profile first, then updates privacy. If privacy fails, the
     *  patched profile is still kept and the error is surfaced.
     */
    fun saveAll(patch: ProfilePatchRequest, privacy: PrivacyDTO, onDone: () -> Unit) {
        viewModelScope.launch {
            _saving.value = true
            _error.value = null
            // The result is kept so that the privacy-failure branch can still show the profile
            // patched here.
            val first = runCatching { repo.patch(patch) }
            first
                .onFailure {
                    _error.value = it.message ?: "save failed"
                    _saving.value = false
                    // Returning here leaves the coroutine, so privacy is not attempted and onDone
                    // is not called; saving must be reset now because the reset at the end is
                    // skipped.
                    return@launch
                }
            runCatching { repo.updatePrivacy(privacy) }
                .onSuccess { p ->
                    _profile.value = p
                    onDone()
                }
                .onFailure {
                    // The patch succeeded to reach this point, so getOrNull yields the patched
                    // profile.
                    _profile.value = first.getOrNull()
                    _error.value = it.message ?: "privacy save failed"
                }
            _saving.value = false
        }
    }

    fun deletePhoto(photoId: String) {
        viewModelScope.launch {
            // Optimistic remove.
            _photos.value = _photos.value.filterNot { it.id == photoId }
            runCatching { NetworkModule.api.deleteProfilePhoto(photoId) }
            refresh()
        }
    }

    /**
     * Unlike the other save actions, this takes no callback, so callers observe the result through
     * profile and error.
     */
    fun setAvatar(photo: UserPhotoDTO) {
        viewModelScope.launch {
            // The photo's full variant id is sent as the new avatar.
            _saving.value = true
            _error.value = null
            runCatching {
                repo.patch(ProfilePatchRequest(avatarAttachmentId = photo.fullId))
            }
                .onSuccess { _profile.value = it }
                .onFailure { _error.value = it.message ?: "save failed" }
            _saving.value = false
        }
    }
}
