package io.dortanor.stubs
// TEMPORARY, until the conversations stub lands
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
val devConvs = java.util.concurrent.ConcurrentHashMap<String, List<String>>()
internal fun StubBackend.installDevConv() {
    conversationMembers = { devConvs[it] }
    route("POST", "/v1/_dev/conv") { call -> val id = newId(); devConvs[id] = call.json["members"]!!.jsonArray.map { it.jsonPrimitive.content }; json(kotlinx.serialization.json.JsonPrimitive(id)) }
}
internal fun StubBackend.installDevInbox() {
    route("POST", "/v1/_dev/inbox/([^/]+)") { call -> val from = StubState.session(call.bearer)!!.userId
        devConvs[call.param(1)]!!.filter { it != from }.forEach { StubState.push(it, "inbox_updated", call.param(1)) }
        noContent() }
}
