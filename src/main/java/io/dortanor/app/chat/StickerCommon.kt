package io.dortanor.app.chat

/**
 * Trailing slashes are trimmed from the base, so "cats", "7", "webp" ends in
 * /stickers/cats/7.webp.
 */
internal fun stickerAssetUrl(
    pack: String,
    id: String,
    ext: String,
) = "https://chat.example:8443".trimEnd('/') + "/stickers/$pack/$id.$ext"
