package io.dortanor.app.net

import kotlinx.serialization.Serializable

/** Sticker catalog: metadata only, no media bytes. */
@Serializable
data class StickerCatalogResponse(val packs: List<StickerPackDTO> = emptyList())
