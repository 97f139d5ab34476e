/*
 * Shows a dialog where the user picks a custom theme for one conversation or sends it back to
 * their default theme. It reads the theme list from ThemeRepository and the override map from
 * PerContactThemeStore, so the dialog redraws when either one changes. Tapping a row writes or
 * clears the store at once and then calls onDismiss, so there is no separate confirm step.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.dortanor.app.ui.theme.custom.PerContactThemeStore
import io.dortanor.app.ui.theme.custom.ThemeRepository

@Composable
fun PerContactThemePicker(
    conversationDisplayName: String,
    conversationId: String,
    onDismiss: () -> Unit,
) {
    // Both flows are collected as state, so a store update made by a row click also moves the
    // selected radio.
    val themes by ThemeRepository.all.collectAsState()
    val overrides by PerContactThemeStore.overrides.collectAsState()
    // This is null when the conversation has no override. For example, overrides {"c1" to "t2"}
    // with conversationId "c1" gives "t2", which marks the row whose theme id is "t2".
    val activeOverride = overrides[conversationId]

    // confirmButton is left empty because each row applies its choice on click. Close only
    // dismisses the dialog and leaves the store unchanged.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
        title = { Text("Theme for $conversationDisplayName") },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // With no themes, only the hint text is shown, and no rows are offered, not even
                // the default row.
                if (themes.isEmpty()) {
                    Text(
                        text = "You haven't built any custom themes yet. Go to Profile → Appearance → Create a new theme.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // Default-theme row at top so the user can clear an override.
                    ThemeRow(
                        name = "Use my default theme",
                        selected = activeOverride == null,
                        onClick = {
                            PerContactThemeStore.clear(conversationId)
                            onDismiss()
                        },
                    )
                    themes.forEach { t ->
                        ThemeRow(
                            name = t.name,
                            selected = activeOverride == t.id,
                            onClick = {
                                PerContactThemeStore.set(conversationId, t.id)
                                onDismiss()
                            },
                        )
                    }
                }
            }
        },
    )
}

@Composable
private fun ThemeRow(name: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the RadioButton gets onClick, so tapping the name text does not select the row.
        RadioButton(selected = selected, onClick = onClick)
        Text(name)
    }
}
