/*
 * Gives the hidden chats button its text, choosing update when the passed state is true and save
 * otherwise.
 */
package io.dortanor.app.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

@Composable
internal fun RowScope.HiddenChatsButtonLabel(
    codeSet: State<Boolean>,
) {
    Text(
        text = stringResource(
            if (codeSet.value) {
                io.dortanor.app.R.string.common_update
            } else {
                io.dortanor.app.R.string.common_save
            },
        ),
    )
}
