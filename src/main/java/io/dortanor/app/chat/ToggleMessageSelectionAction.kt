/*
 * Invoking it toggles the captured message's id in the selection.
 */
package io.dortanor.app.chat

import io.dortanor.app.net.MessageDTO

internal class ToggleMessageSelectionAction(
    private val selectedIds: androidx.compose.runtime.MutableState<Set<String>>,
    private val msg: MessageDTO,
) : () -> Unit {
    override fun invoke() {
        selectedIds.value =
            selectedIds.value.toMutableSet().apply {
                // add fails on an id already present, so it is removed instead: {a,b} toggling b
                // gives {a}.
                if (!add(msg.id)) remove(msg.id)
            }
    }
}
