/*
 * Renders one cell of a lazy photo grid as a thumbnail that Coil's AsyncImage loads from a request
 * built from the attachment id. The grid calls the instance with a position into objects, which
 * must be in range. viewingId is Compose state owned by the caller, and a tap writes the
 * attachment id into it. Any composable that reads that state then recomposes.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import io.dortanor.app.net.AttachmentSummaryDTO

// One cell of the photos grid: a cropped thumbnail of the attachment;
// tapping it stores the attachment id in `viewingId`.
internal class PhotosPaneGridItem(
    private val objects: List<AttachmentSummaryDTO>,
    private val viewingId: MutableState<String?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val attachment = objects[index]
        val photosModel = buildAttachmentImageRequest(attachment.id)
        // Cropping to full width and a fixed 100dp height gives every cell the same size, whatever
        // the image's aspect ratio. Clip comes before clickable, so the tap ripple stays inside
        // the rounded corners.
        AsyncImage(
            model = photosModel,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = {
                    viewingId.value = attachment.id
                })
        )
    }
}
