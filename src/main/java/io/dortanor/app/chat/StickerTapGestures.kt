/*
 * Suspends while detecting taps, so it runs until its pointer input coroutine is cancelled, and
 * each tap hands the sticker to onPick.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

import io.dortanor.app.net.StickerDTO

internal suspend fun PointerInputScope.StickerTapGestures(
    onPick: (StickerDTO) -> Unit,
    sticker: StickerDTO,
) = detectTapGestures(onTap = StickerTapCallback(onPick, sticker))
