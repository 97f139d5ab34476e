package io.dortanor.app.ui.theme

/** How the chat message list is laid out. */
enum class ChatLayout { Stacked, Bubbles }
