package io.dortanor.app.profile

import android.content.Context
import android.content.Intent

/**
 * The "add me" payload shown as a QR code: a `dortanor://user/<username>` link, the deep link
 * MainActivity accepts. [shareText] hands text to the system share sheet and may throw.
 */
object QrExchange {
    fun payloadFor(username: String): String = "dortanor://user/${username.removePrefix("@")}"

    fun shareText(context: Context, text: String, chooserTitle: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(Intent.createChooser(send, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
