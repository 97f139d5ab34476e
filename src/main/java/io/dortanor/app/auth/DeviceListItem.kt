/*
 * Renders one device row of a lazy list: it takes the entry at index, flags it when its id equals
 * the session device id, and adds an 8 dp gap below.
 */
package io.dortanor.app.auth

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.dortanor.app.net.DeviceListEntry

@Composable
internal fun LazyItemScope.DeviceListItem(
    items: List<DeviceListEntry>,
    index: Int,
    sessionDeviceId: State<String?>,
    pendingRevoke: MutableState<DeviceListEntry?>,
) {
    val d = items[index]
    val isSession = d.id == sessionDeviceId.value
    // Keyed on d, so the same revoke callback is kept across recompositions until the entry itself
    // changes.
    val onRevoke = remember(d) { PendingRevokeAction(d, pendingRevoke) }
    DeviceRow(d, isSession, onRevoke)
    Spacer(Modifier.height(8.dp))
}
