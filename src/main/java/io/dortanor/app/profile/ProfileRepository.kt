/*
 * Forwards profile and block requests to the shared network API, with one suspend call per method,
 * so callers need a coroutine. Errors from the API are not caught here and reach the caller.
 */
package io.dortanor.app.profile

import io.dortanor.app.net.BlockDTO
import io.dortanor.app.net.BlockRequest
import io.dortanor.app.net.DortanorApi
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.PrivacyDTO
import io.dortanor.app.net.PrivacyPatchRequest
import io.dortanor.app.net.ProfileDTO
import io.dortanor.app.net.ProfilePatchRequest

class ProfileRepository {
    private val api: DortanorApi = NetworkModule.api

    suspend fun mine(): ProfileDTO = api.getMyProfile()
    suspend fun userProfile(userId: String): ProfileDTO = api.getUserProfile(userId)
    suspend fun patch(patch: ProfilePatchRequest): ProfileDTO = api.patchMyProfile(patch)
    /**
     * Privacy settings are wrapped in a patch request, and the server's updated profile is
     * returned.
     */
    suspend fun updatePrivacy(privacy: PrivacyDTO): ProfileDTO = api.patchMyPrivacy(PrivacyPatchRequest(privacy))
    suspend fun listBlocks(): List<BlockDTO> = api.listBlocks().blocks
    suspend fun block(userId: String, reason: String? = null) { api.createBlock(BlockRequest(userId, reason)) }
    suspend fun unblock(userId: String) { api.deleteBlock(userId) }
}
