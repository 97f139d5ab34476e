package io.dortanor.app.net

import kotlinx.serialization.Serializable

/** Sticker as the server delivers it (catalog entry). */
@Serializable
data class StickerDTO(val id: String, val ext: String, val label: String = "")
