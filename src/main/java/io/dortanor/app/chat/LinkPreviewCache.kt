package io.dortanor.app.chat

import io.dortanor.app.net.LinkPreviewDTO
import io.dortanor.app.net.NetworkModule
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * In-memory cache for unfurled link previews, keyed by URL. Process-local;
 * resets on cold start.
 */
object LinkPreviewCache {
    sealed interface State {
        data object Loading : State
        data class Ready(val dto: LinkPreviewDTO) : State
        data class Failed(val message: String) : State
    }

    private val cache = LinkedHashMap<String, State>()
    private val inflight = LinkedHashMap<String, Mutex>()
    private val mu = Mutex()

    fun peek(url: String): State? = cache[url]

    suspend fun fetch(url: String, refresh: Boolean = false): State {
        if (!refresh) {
            val cached = cache[url]
            // Only a ready entry is served at once: a caller behind a running request waits for it below,
            // and failed entries are not served from cache, so a later call retries the request.
            if (cached is State.Ready) return cached
        }
        // One mutex per URL so concurrent callers share a single request.
        val sem = mu.withLock { inflight.getOrPut(url) { Mutex() } }
        sem.withLock {
            // A caller that waited behind another fetch of the same URL reuses its result here.
            if (!refresh) {
                val cached = cache[url]
                if (cached != null && cached !is State.Failed) return cached
            }
            // Lets peek report Loading while the request runs.
            cache[url] = State.Loading
            val next = try {
                val dto = withContext(Dispatchers.IO) {
                    // Sends 1 only on refresh; otherwise the parameter is null.
                    NetworkModule.api.getLinkPreview(url, if (refresh) 1 else null)
                }
                State.Ready(dto)
            } catch (t: Throwable) {
                // A cancelled caller leaves no entry behind, so the next call fetches again.
                if (t is CancellationException) { cache.remove(url); throw t }
                // Falls back to "preview failed" when the exception carries no message.
                State.Failed(t.message ?: "preview failed")
            }
            cache[url] = next
            return next
        }
    }
}
