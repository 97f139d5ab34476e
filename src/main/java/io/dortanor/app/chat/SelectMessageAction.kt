/*
 * Invoking it replaces the whole selection with just the captured message's id, dropping any
 * earlier picks.
 */
package io.dortanor.app.chat

import io.dortanor.app.net.MessageDTO

internal class SelectMessageAction(
    private val msg: MessageDTO,
    private val selectedIds: androidx.compose.runtime.MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selectedIds.value = setOf(msg.id)
    }
}
