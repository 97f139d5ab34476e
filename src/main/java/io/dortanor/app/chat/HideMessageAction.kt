/*
 * Invoking it stores the captured message id as hidden via HiddenMessagesPreference, bypassing the
 * view model.
 */
package io.dortanor.app.chat

import android.content.Context
import io.dortanor.app.net.MessageDTO

internal class HideMessageAction(
    private val localContext: Context,
    private val msg: MessageDTO,
) : () -> Unit {
    override fun invoke() {
        HiddenMessagesPreference.hide(localContext, msg.id)
    }
}
