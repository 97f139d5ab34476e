/*
 * Serializable delivery counts and an opt-out flag, mapped to snake_case JSON keys.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a missing key decodes as zero or false rather than failing.
 */
@Serializable
data class DeliveryDTO(
    val recipients: Long = 0,
    @SerialName("delivered_users") val deliveredUsers: Long = 0,
    @SerialName("read_users") val readUsers: Long = 0,
    @SerialName("all_opted_out") val allOptedOut: Boolean = false,
)
