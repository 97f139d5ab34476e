package io.dortanor.app.crypto

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** JSON form of [MessageEnvelope]; decode gives null for anything that is not one. */
object EnvelopeCodec {
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(env: MessageEnvelope): String = json.encodeToString(env)

    fun decode(raw: String): MessageEnvelope? =
        runCatching { json.decodeFromString<MessageEnvelope>(raw) }.getOrNull()
}
