/*
 * Wipes the local session and cached chat data, then ends the app's process. Each step runs inside
 * its own runCatching, so one failure does not skip the rest. The kill is posted to the main
 * looper 50 ms later, so runAndExit returns to its caller before the process dies.
 */
package io.dortanor.app.privacy

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process

import io.dortanor.app.chat.LocalEchoStore
import io.dortanor.app.chat.PendingUploadStore
import io.dortanor.app.crypto.DecryptedAttachmentDiskCache
import io.dortanor.app.storage.ChatDiskCache
import io.dortanor.app.storage.SessionStore

/** Clears the local session, caches and pending stores, then kills the process. */
object DuressWipe {
    fun runAndExit(context: Context) {
        val app = context.applicationContext
        runCatching { SessionStore.get(app).clear() }
        runCatching { app.cacheDir?.deleteRecursively() }
        runCatching { ChatDiskCache.clear(app) }
        runCatching { DecryptedAttachmentDiskCache.clear(app) }
        runCatching { LocalEchoStore.clear() }
        runCatching { PendingUploadStore.clear() }
        Handler(Looper.getMainLooper()).postDelayed({
            Process.killProcess(Process.myPid())
        }, 50)
    }
}
