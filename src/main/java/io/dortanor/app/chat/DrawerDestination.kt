package io.dortanor.app.chat

import androidx.compose.ui.graphics.vector.ImageVector

/** An entry in the chat screens' navigation drawer. */
data class DrawerDestination(
    val label: String,
    val icon: ImageVector,
    val onOpen: () -> Unit,
)
