/*
 * STAND-IN (backend replacement, see StubBackend.kt): the channels endpoints and their realtime events.
 */
package io.dortanor.stubs

internal fun StubBackend.installChannels() {
}
