package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * user_id and display_name are required; every other key decodes as null when absent.
 */
@Serializable
data class ProfileDTO(
    @SerialName("user_id") val userId: String,
    val email: String? = null,
    @SerialName("display_name") val displayName: String,
    val username: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("middle_name") val middleName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    val phone: String? = null,
    val dob: String? = null,
    val age: Int? = null,
    val bio: String? = null,
    val city: String? = null,
    val region: String? = null,
    @SerialName("country_code") val countryCode: String? = null,
    val role: String? = null,
    @SerialName("avatar_attachment_id") val avatarId: String? = null,
    val privacy: PrivacyDTO? = null,
)
