/*
 * Lists six media tabs, each pairing a display label with a filled Material icon. Entry ordinals
 * follow declaration order, so reordering the entries changes their ordinal values.
 */
package io.dortanor.app.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.ui.graphics.vector.ImageVector

/** Tabs of the media/links view, each with a label and icon. */
internal enum class MediaTab(val label: String, val icon: ImageVector) {
    /**
     * Each label is a hard-coded English string identical to its entry name.
     */
    Photos("Photos", Icons.Filled.PhotoLibrary),
    Videos("Videos", Icons.Filled.PlayCircle),
    Documents("Documents", Icons.Filled.Description),
    Links("Links", Icons.Filled.Link),
    Contacts("Contacts", Icons.Filled.Person),
    Locations("Locations", Icons.Filled.LocationOn),
}
