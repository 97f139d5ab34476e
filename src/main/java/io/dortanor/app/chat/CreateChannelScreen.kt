/*
 * Collects a new channel's name, description, kind and subscriber visibility in saveable local
 * state and passes them to the view model's submit when the button is pressed. The view model's
 * state comes back the other way. Its error is shown under the choices, its submitting flag
 * disables the button, and a created id is handed to onCreated. The view model sees the form
 * values only through that submit call.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import io.dortanor.app.R

/**
 * New channel form: name, description, kind (org or broadcast) and who can see subscribers.
 * Opens the channel once it exists.
 */
@Composable
fun CreateChannelScreen(
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
    vm: CreateChannelViewModel = viewModel(),
) {
    // Recomposes whenever the view model publishes a new state. Only error, submitting and
    // createdId are read from it.
    val state by vm.state.collectAsState()
    // rememberSaveable keeps typed text and choices across recreation such as rotation. The values
    // leave this composable only through submit.
    var name by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    // Both defaults are among the listed options, so the radio group and the chips each start with
    // exactly one item selected: broadcast and subscribers.
    var kind by rememberSaveable { mutableStateOf("broadcast") }
    var visibility by rememberSaveable { mutableStateOf("subscribers") }
    // The effect is keyed on createdId, so it reruns only when that id changes. A null id does
    // nothing, and each new non-null id calls onCreated once with it.
    LaunchedEffect(state.createdId) { state.createdId?.let(onCreated) }

    Scaffold(topBar = { ChannelTopBar(stringResource(R.string.channel_create_title), onBack) }) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The name is passed to submit as typed, without trimming. Its blankness is the only
            // field check that gates the button below.
            OutlinedTextField(
                value = name, onValueChange = { name = it }, singleLine = true,
                label = { Text(stringResource(R.string.channel_create_name_label)) },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = description, onValueChange = { description = it },
                label = { Text(stringResource(R.string.channel_create_desc_label)) },
                placeholder = { Text(stringResource(R.string.common_optional)) },
                modifier = Modifier.fillMaxWidth(),
            )
            Text(stringResource(R.string.channel_create_kind_label), style = MaterialTheme.typography.titleSmall)
            // Each Triple holds the value that kind stores and submit receives, followed by the
            // title and blurb string resources.
            listOf(
                Triple("org", R.string.channel_create_kind_org_title, R.string.channel_create_kind_org_blurb),
                Triple("broadcast", R.string.channel_create_kind_broadcast_title, R.string.channel_create_kind_broadcast_blurb),
            ).forEach { (value, title, blurb) ->
                Row(
                    Modifier.fillMaxWidth().selectable(selected = kind == value, onClick = { kind = value }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null because the whole row is selectable, so a tap anywhere on
                    // the row, including the button, sets kind once.
                    RadioButton(selected = kind == value, onClick = null)
                    Column(Modifier.padding(start = 8.dp)) {
                        Text(stringResource(title))
                        Text(stringResource(blurb), style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            Text(stringResource(R.string.channel_create_visibility_label), style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The three chips work as a single-choice group. Each click replaces visibility,
                // so choosing one deselects the other two.
                listOf(
                    "public" to R.string.channel_visibility_public,
                    "subscribers" to R.string.channel_visibility_subscribers,
                    "authors" to R.string.channel_visibility_authors,
                ).forEach { (value, label) ->
                    FilterChip(selected = visibility == value, onClick = { visibility = value },
                        label = { Text(stringResource(label)) })
                }
            }
            // The error text appears only while the view model's state carries a non-null error.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The button stays disabled while submitting is true, so the same values cannot be
            // sent again before the first attempt settles.
            Button(
                onClick = { vm.submit(kind, name, description, visibility) },
                // A channel needs a name; blank or whitespace-only names cannot be sent.
                enabled = name.isNotBlank() && !state.submitting,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.channel_create_btn)) }
        }
    }
}
