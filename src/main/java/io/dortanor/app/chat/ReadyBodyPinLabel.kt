/*
 * Composable label for the pin action. It shows the unpin string when isPinned is true and the pin
 * string otherwise, and it spans the full width.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import io.dortanor.app.R

class ReadyBodyPinLabel(
    private val isPinned: Boolean,
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            text = stringResource(if (isPinned) R.string.conv_action_unpin else R.string.conv_action_pin),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
