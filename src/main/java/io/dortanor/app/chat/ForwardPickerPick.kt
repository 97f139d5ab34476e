/*
 * No-argument callback that passes the bound conversation's id to the pick handler.
 */
package io.dortanor.app.chat

import io.dortanor.app.net.ConversationDTO

internal class ForwardPickerPick(
    private val onPick: (String) -> Unit,
    private val c: ConversationDTO,
) : () -> Unit {
    override operator fun invoke() {
        onPick(c.id)
    }
}
