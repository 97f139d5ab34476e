/*
 * Builds a sticker URL as base/stickers/pack/id.ext after trimming trailing slashes from the base.
 */
package io.dortanor.app.chat

internal fun stickerAssetUrl(
    pack: String,
    id: String,
    ext: String,
) = io.dortanor.app.BuildConfig.DORTANOR_BASE_URL.trimEnd('/') + "/stickers/$pack/$id.$ext"
