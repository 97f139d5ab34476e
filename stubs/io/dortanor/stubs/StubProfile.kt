/*
 * STAND-IN (backend replacement, see StubBackend.kt): the profile endpoints and their realtime events.
 */
package io.dortanor.stubs

internal fun StubBackend.installProfile() {
}
