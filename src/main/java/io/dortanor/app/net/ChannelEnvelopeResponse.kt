/*
 * Serializable response with an integer epoch, plus sender key id, wrap blob and written_at kept
 * as raw strings.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class ChannelEnvelopeResponse(
  val epoch: Int,
  @SerialName("sender_key_id") val senderKeyId: String,
  @SerialName("wrap_blob") val wrapBlob: String,
  @SerialName("written_at") val writtenAt: String
)
