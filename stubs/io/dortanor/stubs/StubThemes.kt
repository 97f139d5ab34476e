/*
 * STAND-IN (backend replacement, see StubBackend.kt): the themes endpoints and their realtime events.
 */
package io.dortanor.stubs

internal fun StubBackend.installThemes() {
}
