/*
 * A tap handler that ignores the tap position and passes its fixed sticker to onPick.
 */
package io.dortanor.app.chat

import androidx.compose.ui.geometry.Offset

import io.dortanor.app.net.StickerDTO

internal class StickerTapCallback(
    private val onPick: (StickerDTO) -> Unit,
    private val sticker: StickerDTO,
) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        onPick(sticker)
    }
}
