package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class PrivacyPatchRequest(
    val privacy: PrivacyDTO,
)
