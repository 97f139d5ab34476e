/*
 * Serializable wrapper that reads a JSON object's blocks array into a list of BlockDTO.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class BlocksListResponse(val blocks: List<BlockDTO>)
