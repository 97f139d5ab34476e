/*
 * Holds one channel message as carried over the network, mapping its snake_case wire keys onto
 * Kotlin properties.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The nullable fields default to null, so they may be absent when decoding; every other field must
 * be present, and the timestamps are kept as unparsed strings.
 */
@Serializable
data class ChannelMessageDTO(
    val id: String,
    @SerialName("channel_id") val channelId: String,
    @SerialName("sender_key_id") val senderKeyId: String? = null,
    @SerialName("author_user_id") val authorUserId: String,
    @SerialName("author_device_id") val authorDeviceId: String? = null,
    val body: String,
    @SerialName("author_sig") val authorSig: String,
    @SerialName("content_type") val contentType: String,
    @SerialName("sent_at") val sentAt: String,
    @SerialName("last_edited_at") val lastEditedAt: String? = null,
    @SerialName("deleted_for_all_at") val deletedForAllAt: String? = null,
)
