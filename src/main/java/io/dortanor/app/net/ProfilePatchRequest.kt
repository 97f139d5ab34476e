package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Profile patch body. Null fields and false flags are left out of the output unless
 *  defaults are encoded. */
@Serializable
data class ProfilePatchRequest(
    @SerialName("display_name") val displayName: String? = null,
    val username: String? = null,
    val phone: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("middle_name") val middleName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    val dob: String? = null,
    @SerialName("clear_dob") val clearDob: Boolean = false,
    val bio: String? = null,
    val city: String? = null,
    val region: String? = null,
    @SerialName("country_code") val countryCode: String? = null,
    @SerialName("avatar_attachment_id") val avatarAttachmentId: String? = null,
    @SerialName("clear_avatar") val clearAvatar: Boolean = false,
)
