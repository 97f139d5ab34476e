package io.dortanor.app.chat

/** Default per-item lambda that yields null for any item. */
private val DefaultItemKey = { _: Any? -> null }
