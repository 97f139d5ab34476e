/*
 * Shows a small progress spinner in place of the recovery button text while busy is true, and the
 * save-and-backup label otherwise.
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
internal fun RowScope.RecoveryPassphraseButtonLabel(
    busy: MutableState<Boolean>,
) {
    // Reading busy.value swaps the content on each change of that state.
    if (busy.value) {
        CircularProgressIndicator(Modifier.height(16.dp))
    } else {
        Text(text = stringResource(io.dortanor.app.R.string.recovery_save_and_backup))
    }
}
