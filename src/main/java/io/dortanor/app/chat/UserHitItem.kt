package io.dortanor.app.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisallowComposableCalls
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import io.dortanor.app.net.ConversationDTO

/**
 * User-hit row: picking the user creates a direct conversation with
 * them and then opens it.
 */
private class UserHitItem(
    private val items: List<Nothing?>,
    private val newConvVm: NewConversationViewModel,
    private val onOpenConversation: (String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller left scope's two bits at zero, compare it here: 0b0100 means changed,
        // 0b0010 unchanged.
        if ((changed and 0b0110) == 0) {
            dirty =
                dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        if ((changed and 0b00110000) == 0) {
            dirty =
                dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // Skip only when scope and index are both marked unchanged, bit 0 is clear and bit 7 is
        // set.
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
        // This throws ClassCastException if the item at index is not a UserHit.
        val hit = items.get(index) as GlobalSearchViewModel.UserHit
        composer.startReplaceGroup(-158851628)
        val viewModel = newConvVm
        val user = hit
        val onOpen = onOpenConversation
        composer.startReplaceGroup(1241802424)
        // The callback is rebuilt only when the view model, hit or open callback changes;
        // otherwise the same lambda is reused.
        var invalid = composer.changedInstance(viewModel)
        invalid = invalid or composer.changed(user)
        invalid = invalid or composer.changed(onOpen)
        var remembered = composer.rememberedValue()
        if (invalid || remembered === Composer.Companion.Empty) {
            // pickUser must run first, because createDirect gets no user id, only the open
            // callback.
            var value: @DisallowComposableCalls () -> Unit = {
                viewModel.pickUser(user.userId, user.displayName)
                viewModel.createDirect({ conv: ConversationDTO ->
                    onOpen.invoke(
                        conv.id
                    )
                })
            }
            composer.updateRememberedValue(value)
            remembered = value
        }
        val onPick = remembered as @DisallowComposableCalls () -> Unit
        composer.endReplaceGroup()
        UserHitRow(hit, onPick, composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
