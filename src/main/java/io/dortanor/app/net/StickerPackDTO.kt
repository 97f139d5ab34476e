package io.dortanor.app.net

import kotlinx.serialization.Serializable

/** A sticker pack as the server delivers it. */
@Serializable
data class StickerPackDTO(
    val id: String,
    val name: String,
    val order: Int = 0,
    val stickers: List<StickerDTO> = emptyList(),
)
