package io.dortanor.app.net

import kotlinx.serialization.Serializable

/**
 * privacy has no default, so a body without it fails to decode.
 */
@Serializable
data class PrivacyPatchRequest(
    val privacy: PrivacyDTO,
)
