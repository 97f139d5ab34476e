package io.dortanor.app.net

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Request body over a byte array that reports (written, total) after each chunk it writes.
 */
class ProgressRequestBody(
    private val bytes: ByteArray,
    private val contentType: MediaType,
    private val onProgress: (written: Long, total: Long) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType = contentType

    override fun contentLength(): Long = bytes.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        val total = bytes.size.toLong()
        var written = 0
        while (written < bytes.size) {
            val n = minOf(CHUNK, bytes.size - written)
            sink.write(bytes, written, n)
            written += n
            onProgress(written.toLong(), total)
        }
    }

    private companion object {
        const val CHUNK = 8192
    }
}
