/*
 * STAND-IN (backend replacement, see StubBackend.kt): the chat endpoints and their realtime events.
 */
package io.dortanor.stubs

internal fun StubBackend.installChat() {
}
