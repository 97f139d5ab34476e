/*
 * Callback that, when invoked, writes its fixed entry into the shared pendingRevoke state;
 * invoking it again writes the same entry.
 */
package io.dortanor.app.auth

import androidx.compose.runtime.MutableState

import io.dortanor.app.net.DeviceListEntry

class PendingRevokeAction(
    private val entry: DeviceListEntry,
    private val pendingRevoke: MutableState<DeviceListEntry?>,
) : () -> Unit {
    override fun invoke() {
        pendingRevoke.value = entry
    }
}
