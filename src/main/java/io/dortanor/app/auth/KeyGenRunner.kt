/*
 * Runs five device-key steps in a fixed order and reports each intermediate KeyGenState through
 * the supplied suspend callback. run passes one state value through step, which marks a step
 * Running, executes its block, waits that step's pace, then marks it Done or Failed. A failed step
 * does not stop the later ones.
 */
package io.dortanor.app.auth

import io.dortanor.app.crypto.DeviceKey
import kotlinx.coroutines.delay

/**
 * Drives the five KeyGen steps with a small artificial pacing delay.
 *
 * The caller updates its own UI-layer state via a callback.
 */
class KeyGenRunner(private val onUpdate: suspend (KeyGenState) -> Unit) {

    /**
     * Per-step delays in milliseconds, indexed by step number, so there must be one entry for each
     * of the five steps.
     */
    private val paceMs = longArrayOf(700, 450, 350, 550, 250)

    suspend fun run(): KeyGenState {
        var state = KeyGenState()
        onUpdate(state)

        state = step(state, 0) {
            val pub = DeviceKey.getOrCreate().public
            val encoded = pub.encoded
            // minOf caps the preview at the encoding's length, so a shorter key yields all its
            // bytes instead of throwing.
            state = state.copy(rollingHex = encoded.copyOfRange(0, minOf(16, encoded.size)).toHex())
            onUpdate(state)
            state
        }
        state = step(state, 1) {
            val der = DeviceKey.publicIdentity()
            state = state.copy(rollingHex = der.copyOfRange(0, minOf(24, der.size)).toHex())
            onUpdate(state)
            state
        }
        state = step(state, 2) {
            val der = DeviceKey.publicIdentity()
            val pre = der.copyOfRange(0, minOf(32, der.size)).toHex()
            val b64 = DeviceKey.publicIdentityBase64()
            state = state.copy(rollingHex = pre, publicIdentityBase64 = b64)
            onUpdate(state)
            state
        }
        state = step(state, 3) {
            state = state.copy(attestation = DeviceKey.attestation())
            onUpdate(state)
            state
        }
        state = step(state, 4) {
            state = state.copy(complete = true)
            onUpdate(state)
            state
        }
        return state
    }

    // Marks the step as running, runs the block, waits the step's pace and then records the outcome.
    private suspend inline fun step(initial: KeyGenState, index: Int, block: () -> KeyGenState): KeyGenState {
        var state = initial.markStatus(index, KeyGenState.Status.Running)
        onUpdate(state)
        // The block's exceptions are caught here, so the delay and the final status update still
        // happen.
        val result = runCatching { block() }
        delay(paceMs[index])
        state = if (result.isSuccess) {
            (result.getOrNull() ?: state).markStatus(index, KeyGenState.Status.Done)
        } else {
            // On failure, the state from before the block is marked Failed.
            state.markStatus(index, KeyGenState.Status.Failed)
        }
        onUpdate(state)
        return state
    }

    /**
     * Copies the status list, replaces the entry at idx, and returns a new state; idx must be a
     * valid index into statuses.
     */
    private fun KeyGenState.markStatus(idx: Int, s: KeyGenState.Status): KeyGenState {
        val list = statuses.toMutableList()
        list[idx] = s
        return copy(statuses = list)
    }
}
