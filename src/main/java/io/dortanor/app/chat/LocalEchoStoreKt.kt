@file:JvmName("LocalEchoStoreKt")

package io.dortanor.app.chat

import io.dortanor.app.net.MessageDTO

/** True when this MessageDTO represents a local-echo bubble we minted
 *  for our own optimistic send, as opposed to a server-confirmed row. */
fun MessageDTO.isLocalEcho(): Boolean = LocalEchoStore.isLocalId(id)
