/*
 * Wraps a serialized list of user photos; decoding requires the "photos" key.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ListUserPhotosResponse(
    val photos: List<UserPhotoDTO>
)
