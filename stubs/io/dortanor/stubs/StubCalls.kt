/*
 * STAND-IN (backend replacement, see StubBackend.kt): the calls endpoints and their realtime events.
 */
package io.dortanor.stubs

internal fun StubBackend.installCalls() {
}
