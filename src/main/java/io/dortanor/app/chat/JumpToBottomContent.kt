/*
 * Draws the round button that scrolls the conversation list to its newest message. The composable
 * invoke draws a circular Surface whose click calls jumpToBottom with the messages state,
 * coroutine scope and list state captured at construction. jumpToBottom launches the scroll on
 * that scope, because animateScrollToItem suspends.
 */
package io.dortanor.app.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.dortanor.app.net.MessageDTO

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The "jump to latest" button body: a 44 dp translucent disc with a subtle ring; tapping it scrolls
 * to the newest message.
 */
internal class JumpToBottomContent(
    private val messages: State<List<MessageDTO>>,
    private val jumpScope: CoroutineScope,
    private val listState: LazyListState,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The fill is 55% opaque surface colour and the ring 18% opaque onSurface, so the list
        // behind stays partly visible.
        Surface(
            modifier = Modifier
                .size(44.dp)
                .clickable { jumpToBottom(messages, jumpScope, listState) },
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.55f),
            contentColor = MaterialTheme.colorScheme.onSurface,
            tonalElevation = 2.dp,
            shadowElevation = 4.dp,
            border = BorderStroke(
                width = 1.dp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.18f),
            ),
        ) {
            // The chevron takes its colour from the contentColor that Surface provides.
            DownChevron()
        }
    }

    /** Scrolls to the newest message, if the thread has any. */
    private fun jumpToBottom(
        messages: State<List<MessageDTO>>,
        scope: CoroutineScope,
        listState: LazyListState,
    ) {
        // The list is read when tapped, so the target follows newly arrived messages. An empty
        // list is skipped because lastIndex would be -1. With 30 messages, the target is index 29.
        if (messages.value.isNotEmpty()) scope.launch { listState.animateScrollToItem(messages.value.lastIndex) }
    }
}
