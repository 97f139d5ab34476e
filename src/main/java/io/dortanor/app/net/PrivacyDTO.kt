/*
 * Holds a user's privacy and messaging switches as one immutable value that kotlinx.serialization
 * maps to and from snake_case JSON keys.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that lacks a key decodes to that default: phone
 * number and date of birth hidden, search by name off, and every other switch on.
 */
@Serializable
data class PrivacyDTO(
    @SerialName("show_phone") val showPhone: Boolean = false,
    @SerialName("show_dob") val showDob: Boolean = false,
    @SerialName("show_age") val showAge: Boolean = true,
    @SerialName("show_last_name") val showLastName: Boolean = true,
    @SerialName("show_middle_name") val showMiddleName: Boolean = true,
    @SerialName("show_city") val showCity: Boolean = true,
    @SerialName("show_country") val showCountry: Boolean = true,
    @SerialName("searchable_by_phone") val searchableByPhone: Boolean = true,
    @SerialName("searchable_by_name") val searchableByName: Boolean = false,
    @SerialName("searchable_by_email") val searchableByEmail: Boolean = true,
    @SerialName("auto_accept_messages") val autoAcceptMessages: Boolean = true,
    @SerialName("send_read_receipts") val sendReadReceipts: Boolean = true
)
