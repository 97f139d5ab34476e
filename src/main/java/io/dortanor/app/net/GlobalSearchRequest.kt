/*
 * Serializable request body holding only the search query text.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class GlobalSearchRequest(val query: String)
