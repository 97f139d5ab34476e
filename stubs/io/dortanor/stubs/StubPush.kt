/*
 * STAND-IN (backend replacement, see StubBackend.kt): the push endpoints and their realtime events.
 */
package io.dortanor.stubs

internal fun StubBackend.installPush() {
}
