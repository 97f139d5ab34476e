package io.dortanor.app.push

import com.google.firebase.messaging.FirebaseMessagingService

/** Firebase Cloud Messaging's service: a rotated token goes to the backend. */
class DortanorMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = PushRegistrar.onNewToken(this, token)
}
