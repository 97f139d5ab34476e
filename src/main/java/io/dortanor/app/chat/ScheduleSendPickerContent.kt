/*
 * Renders the time step of scheduling a message: a heading, a time picker, an optional error line
 * and cancel and confirm buttons. The day comes from a date picker state filled in beforehand, and
 * confirm joins it with the picked hour and minute in the given zone. A pick under 30 seconds
 * ahead sets the shared error flag, which this composable reads back to show the error line;
 * otherwise the timestamp is passed to onConfirm.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.dortanor.app.R
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Body content for the schedule-send picker. */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
internal class ScheduleSendPickerContent(
    private val timeState: TimePickerState,
    private val pastError: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val dateState: DatePickerState,
    private val zone: ZoneId,
    private val onConfirm: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(20.dp)) {
            Text(
                stringResource(R.string.chat_schedule_pick_time),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(12.dp))
            TimePicker(state = timeState)
            // Reading the state here makes the error line appear when confirm sets the flag;
            // nothing in this class sets it back to false.
            if (pastError.value) {
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.chat_schedule_in_past),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(12.dp))
            // Arrangement.End pushes both buttons to the right edge, with cancel placed before
            // confirm.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) }
                // A click with no day selected does nothing. Under java.time rules, a local time
                // that falls in a daylight-saving gap of the zone is moved forward by the gap's
                // length.
                TextButton(onClick = {
                    val chosenDate = dateState.selectedDateMillis ?: return@TextButton
                    // The date picker reports the selected day as UTC millis
                    val pickedLocal = Instant.ofEpochMilli(chosenDate)
                        .atZone(ZoneOffset.UTC).toLocalDate()
                        .atTime(timeState.hour, timeState.minute)
                    val pickedZoned = pickedLocal.atZone(zone)
                    if (pickedZoned.toInstant().isBefore(Instant.now().plusSeconds(30))) {
                        // If it is 10:00:00 now, a pick of 10:00 today is before 10:00:30 and
                        // lands here.
                        pastError.value = true
                    } else {
                        // Seconds are always 00, and XXX writes the offset as +02:00 style, or Z
                        // for a zero offset.
                        onConfirm(pickedZoned.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")))
                    }
                }) { Text(stringResource(R.string.chat_schedule_confirm)) }
            }
        }
    }
}
