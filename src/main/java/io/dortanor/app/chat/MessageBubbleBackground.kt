/*
 * Turns a bubble's look into a draw callback: each draw pass calls drawMessageBackground with the
 * fixed ownership, colour, style, selection and border values plus the current DrawScope.
 */
package io.dortanor.app.chat

import androidx.compose.ui.graphics.Color

internal class MessageBubbleBackground(
    private val isMine: Boolean,
    private val color: Color,
    private val style: io.dortanor.app.ui.theme.DortanorStyle,
    private val isSelected: Boolean,
    private val borderColor: Color,
) : (androidx.compose.ui.graphics.drawscope.DrawScope) -> Unit {
    override fun invoke(scope: androidx.compose.ui.graphics.drawscope.DrawScope) {
        drawMessageBackground(isMine, color, style, isSelected, borderColor, scope)
    }
}
