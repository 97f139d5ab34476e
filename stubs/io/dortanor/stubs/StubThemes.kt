/*
 * STAND-IN (backend replacement, see StubBackend.kt): the theme catalog (v1/theme_catalog: list, body,
 * publish, patch, delete) in memory, and the wallpaper catalog service's plain files from stubs/wallpapers/
 * under /wallpapers/ (point -Dwallpaper.catalog.url at http://127.0.0.1:<port>/wallpapers).
 * One account is an admin from the start: admin@dortanor.test / "admin password".
 */
package io.dortanor.stubs

import io.dortanor.app.net.ThemeCatalogEntryDTO
import io.dortanor.app.net.ThemeCatalogListResponse
import io.dortanor.app.net.ThemeCatalogPatchRequest
import io.dortanor.app.net.ThemeCatalogPublishRequest
import io.dortanor.app.net.ThemeCatalogPublishResponse
import java.io.File
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class CatalogTheme(val id: String, val ownerId: String, var entry: ThemeCatalogEntryDTO, val body: ByteArray)

val themeCatalog = ConcurrentHashMap<String, CatalogTheme>()

internal fun StubBackend.installThemes() {
    if (StubState.userByEmail("admin@dortanor.test") == null) {
        val admin = User(newId(), "admin@dortanor.test", "Admin", sha256("admin password")).apply { role = "admin" }
        StubState.users[admin.id] = admin
    }
    fun isAdmin(s: Session) = StubState.users[s.userId]?.role == "admin"
    fun visible(t: CatalogTheme, s: Session) = t.entry.isPublic || t.ownerId == s.userId || isAdmin(s)

    authed("GET", "/v1/theme_catalog/") { _, s ->
        ok(ThemeCatalogListResponse(themeCatalog.values.filter { visible(it, s) }.map { it.entry }))
    }
    authed("GET", "/v1/theme_catalog/([^/]+)/body") { call, s ->
        val t = themeCatalog[call.param(1)]?.takeIf { visible(it, s) } ?: return@authed error(404, "no such theme")
        MockResponse().setHeader("Content-Type", "application/json").setBody(Buffer().write(t.body))
    }
    authed("POST", "/v1/theme_catalog/") { call, s ->
        val r = call.body<ThemeCatalogPublishRequest>()
        val body = runCatching { Base64.getDecoder().decode(r.bodyBase64) }.getOrNull()
        if (r.name.isBlank() || body == null || body.isEmpty()) return@authed error(400, "name and body are required")
        val id = newId()
        themeCatalog[id] = CatalogTheme(id, s.userId, ThemeCatalogEntryDTO(id, r.name, r.isDark, r.isPublic, r.tags), body)
        ok(ThemeCatalogPublishResponse(id))
    }
    authed("PATCH", "/v1/theme_catalog/([^/]+)") { call, s ->
        val t = themeCatalog[call.param(1)] ?: return@authed error(404, "no such theme")
        if (t.ownerId != s.userId && !isAdmin(s)) return@authed error(403, "forbidden")
        val p = call.body<ThemeCatalogPatchRequest>()
        t.entry = t.entry.copy(name = p.name ?: t.entry.name, isPublic = p.isPublic ?: t.entry.isPublic, tags = p.tags ?: t.entry.tags)
        noContent()
    }
    authed("DELETE", "/v1/theme_catalog/([^/]+)") { call, s ->
        val t = themeCatalog[call.param(1)] ?: return@authed error(404, "no such theme")
        if (t.ownerId != s.userId && !isAdmin(s)) return@authed error(403, "forbidden")
        themeCatalog.remove(t.id)
        noContent()
    }
    route("GET", "/wallpapers/([A-Za-z0-9_.-]+)") { call ->
        val f = File("stubs/wallpapers", call.param(1))
        if (!f.isFile) return@route error(404, "no such file")
        val type = if (f.name.endsWith(".json")) "application/json" else "image/webp"
        MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(f.readBytes()))
    }
}
