/*
 * Groups a channel with its authors, its decoded posts and the mine channel list into one value.
 */
package io.dortanor.app.chat

import io.dortanor.app.net.ChannelAuthorDTO
import io.dortanor.app.net.ChannelDTO

internal data class DetailSnap(
  val channel: ChannelDTO,
  val authors: List<ChannelAuthorDTO>,
  val posts: List<ChannelRepository.DecodedPost>,
  val mine: List<ChannelDTO>,
)
