/*
 * STAND-IN (backend replacement, see StubBackend.kt): attachments (begin, ciphertext blob upload and
 * download, finalize with its size and hash check), the sticker catalog and its images (plain
 * placeholder files under stubs/stickers/<pack>/<id>.<ext>), and link previews (the page is fetched
 * and its title and og: tags are read).
 */
package io.dortanor.stubs

import io.dortanor.app.net.AttachmentBeginRequest
import io.dortanor.app.net.AttachmentDTO
import io.dortanor.app.net.AttachmentSummaryDTO
import io.dortanor.app.net.LinkPreviewDTO
import io.dortanor.app.net.StickerCatalogResponse
import io.dortanor.app.net.StickerDTO
import io.dortanor.app.net.StickerPackDTO
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class Attachment(val id: String, val ownerId: String, val begin: AttachmentBeginRequest) {
    @Volatile var blob: ByteArray? = null
    @Volatile var status = "pending"
    fun dto() = AttachmentDTO(id, status, begin.contentType, begin.ciphertextSize)
}

object StubAttachments {
    val all = ConcurrentHashMap<String, Attachment>()
    val previews = ConcurrentHashMap<String, LinkPreviewDTO>()
    private val stickerDir = File("stubs/stickers")
    private val http = OkHttpClient.Builder().callTimeout(5, TimeUnit.SECONDS).build()

    /** The summaries a message lists for its attachment ids (finalized ones only), in the given order. */
    fun summaries(ids: List<String>): List<AttachmentSummaryDTO> = ids.mapNotNull { all[it] }
        .filter { it.status == "ready" }
        .mapIndexed { i, a -> AttachmentSummaryDTO(a.id, a.begin.contentType, a.begin.ciphertextSize, a.begin.encryptedThumbnail, i) }

    fun catalog() = StickerCatalogResponse(
        (stickerDir.listFiles() ?: emptyArray()).filter { it.isDirectory }.sortedBy { it.name }.mapIndexed { i, dir ->
            StickerPackDTO(dir.name, dir.name.replaceFirstChar { it.uppercase() }, i,
                (dir.listFiles() ?: emptyArray()).sortedBy { it.name }.map { StickerDTO(it.nameWithoutExtension, it.extension, it.nameWithoutExtension) })
        })

    fun preview(url: String): LinkPreviewDTO? {
        val html = runCatching {
            http.newCall(Request.Builder().url(url).build()).execute().use { if (it.isSuccessful) it.body?.string() else null }
        }.getOrNull() ?: return null
        fun og(p: String) = Regex("""<meta[^>]+property=["']og:$p["'][^>]+content=["']([^"']*)""", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.get(1)
        val title = og("title") ?: Regex("<title>([^<]*)</title>", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)
        return LinkPreviewDTO(url, title?.trim(), og("description"), og("image"), og("site_name"))
    }
}

internal fun StubBackend.installAttachments() {
    val a = StubAttachments
    authed("POST", "/v1/attachments/?") { call, s ->
        val begin = call.body<AttachmentBeginRequest>()
        if (begin.ciphertextSize <= 0) return@authed error(400, "ciphertext_size must be positive")
        val att = Attachment(newId(), s.userId, begin)
        a.all[att.id] = att
        ok(att.dto())
    }
    authed("PUT", "/v1/attachments/([^/]+)/blob") { call, s ->
        val att = a.all[call.param(1)]?.takeIf { it.ownerId == s.userId } ?: return@authed error(404, "no such attachment")
        if (att.status != "pending") return@authed error(409, "already finalized")
        att.blob = call.bytes
        noContent()
    }
    authed("POST", "/v1/attachments/([^/]+)/finalize") { call, s ->
        val att = a.all[call.param(1)]?.takeIf { it.ownerId == s.userId } ?: return@authed error(404, "no such attachment")
        val blob = att.blob ?: return@authed error(409, "no blob uploaded")
        if (blob.size.toLong() != att.begin.ciphertextSize) return@authed error(400, "size mismatch")
        val hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(blob))
        if (hash != att.begin.contentHash) return@authed error(400, "hash mismatch")
        att.status = "ready"
        ok(att.dto())
    }
    authed("GET", "/v1/attachments/([^/]+)/blob") { call, _ ->
        val att = a.all[call.param(1)]?.takeIf { it.status == "ready" } ?: return@authed error(404, "no such attachment")
        MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(att.blob!!))
    }
    authed("GET", "/v1/stickers/?") { _, _ -> ok(a.catalog()) }
    route("GET", "/stickers/([^/]+)/([^/]+)") { call ->
        val f = File(File("stubs/stickers", call.param(1)), call.param(2))
        if (!f.isFile) return@route error(404, "no such sticker")
        MockResponse().setHeader("Content-Type", "image/${f.extension}").setBody(Buffer().write(f.readBytes()))
    }
    authed("GET", "/v1/link-preview/?") { call, _ ->
        val url = call.query("url") ?: return@authed error(400, "url required")
        val dto = a.previews[url]?.takeIf { call.query("refresh") != "1" }
            ?: a.preview(url)?.also { a.previews[url] = it }
            ?: return@authed error(502, "could not fetch $url")
        ok(dto)
    }
}
