package io.dortanor.app.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisallowComposableCalls
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Channel-hit row: subscribes to the channel, then opens it with the
 * id handed back by the view model.
 */
private class ChannelHitItem(
    private val items: List<Nothing?>,
    private val globalVm: GlobalSearchViewModel,
    private val onOpenChannel: (String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller left scope's bits at zero, compare it here: 0b0100 means changed, 0b0010
        // unchanged.
        if ((changed and 0b0110) == 0) {
            dirty =
                dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        if ((changed and 0b00110000) == 0) {
            dirty =
                dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // Skip only when scope and index are unchanged, bit 0 is clear and bit 7 is set.
        if ((dirty and 0b10010011) == 0b10010010) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // This throws ClassCastException if the item at index is not a ChannelHit.
        val hit = items.get(index) as GlobalSearchViewModel.ChannelHit
        composer.startReplaceGroup(-158102730)
        val viewModel = globalVm
        val channel = hit
        val onOpenById = onOpenChannel
        composer.startReplaceGroup(1241826706)
        // Any change to the view model, the hit or the callback replaces the remembered lambda.
        var invalid = composer.changedInstance(viewModel)
        invalid = invalid or composer.changed(channel)
        invalid = invalid or composer.changed(onOpenById)
        var remembered = composer.rememberedValue()
        if (invalid || remembered === Composer.Companion.Empty) {
            // Navigation uses the id that subscribeAndOpen passes back, not channel.id directly.
            var value: @DisallowComposableCalls () -> Unit = {
                viewModel.subscribeAndOpen(channel.id, { id: String ->
                    onOpenById.invoke(
                        id
                    )
                })
            }
            composer.updateRememberedValue(value)
            remembered = value
        }
        val onOpen = remembered as @DisallowComposableCalls () -> Unit
        composer.endReplaceGroup()
        ChannelHitRow(hit, onOpen, composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
