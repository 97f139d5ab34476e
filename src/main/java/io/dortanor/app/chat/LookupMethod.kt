/*
 * Enumerates three lookup methods, declared in the order Email, Phone, Username.
 */
package io.dortanor.app.chat

enum class LookupMethod { Email, Phone, Username }
