/*
 * Turns a lookup method and a raw key into a lookup request, then sends it through the shared
 * network API.
 */
package io.dortanor.app.chat

import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.UserLookupRequest
import java.util.Locale

internal class UserRepository() {
    private val api = NetworkModule.api

    suspend fun lookup(method: LookupMethod, key: String) = api.lookupUser(
        req =
            when (method) {
                LookupMethod.Email ->
                    UserLookupRequest(email = key.trim().lowercase(Locale.ROOT))

                // Phone keys are only trimmed, so their case and inner spaces stay as given.
                LookupMethod.Phone ->
                    UserLookupRequest(phone = key.trim())

                LookupMethod.Username ->
                    UserLookupRequest(
                        username =
                            key.trim()
                                .lowercase(Locale.ROOT),
                    )
            },

    )
}
