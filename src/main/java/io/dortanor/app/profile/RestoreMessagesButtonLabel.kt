/*
 * Swaps the restore messages button's text for a 16 dp progress spinner while the checking state
 * is true, and shows the check label once it is false.
 */
package io.dortanor.app.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.RestoreMessagesButtonLabel(
    checking: MutableState<Boolean>,
) {
    // Reading checking.value here recomposes the label on each change.
    if (checking.value) {
        CircularProgressIndicator(Modifier.height(16.dp))
    } else {
        Text(text = stringResource(io.dortanor.app.R.string.backup_check_btn))
    }
}
