package io.dortanor.app.chat

import io.dortanor.app.net.ChannelDTO

/**
 * Click handler for a channel hit; navigates to the channel.
 */
internal class OpenChannelAction(
    private val onOpenChannel: (String) -> Unit,
    private val ch: ChannelDTO,
) : () -> Unit {
    /**
     * Only ch.id is passed on, so the receiver navigates by channel id alone.
     */
    override fun invoke() = onOpenChannel(ch.id)
}
