package io.dortanor.app.chat

/** A chosen sticker, given by its pack, id and file extension. */
@kotlinx.serialization.Serializable
internal data class StickerPick(
    val pack: String,
    val id: String,
    val ext: String,
)
