/*
 * Defines the route strings passed to the navigation controller. Screens are grouped under shared
 * path prefixes such as "profile/" and "channels/".
 */
package io.dortanor.app

// ── navigation routes ─────────────────────────────────────────────────
internal object Route {
    const val KEYGEN            = "keygen"
    const val RECOVER           = "recover"
    const val REGISTER          = "register"
    const val LOGIN             = "login"
    const val TOTP              = "totp"
    const val CONVERSATIONS     = "conversations"
    /**
     * Conversation routes are built by appending "/" and an id, for example "conversation/7".
     */
    const val CONVERSATION      = "conversation"
    const val GROUP_SETTINGS    = "conversation/settings"
    const val DIRECT_INFO       = "conversation/direct-info"
    const val NEW_CONVERSATION  = "new_conversation"
    /**
     * All profile settings routes share the "profile/" prefix, for example PROFILE_BLOCKS is
     * "profile/blocks".
     */
    const val PROFILE               = "profile"
    const val PROFILE_EDIT          = "profile/edit"
    const val PROFILE_DEVICES       = "profile/devices"
    const val PROFILE_APPEARANCE    = "profile/appearance"
    /**
     * The gallery and editor routes sit one level below the appearance path.
     */
    const val PROFILE_APPEARANCE_GALLERY = "profile/appearance/gallery"
    const val PROFILE_APPEARANCE_EDITOR  = "profile/appearance/editor"
    const val PROFILE_BLOCKS        = "profile/blocks"
    const val PROFILE_PRIVACY       = "profile/privacy"
    const val PROFILE_NOTIFICATIONS = "profile/notifications"
    const val PROFILE_ABOUT          = "profile/about"
    const val PROFILE_PRIVACY_POLICY = "profile/privacy-policy"
    const val PROFILE_SECURITY_POLICY = "profile/security-policy"
    const val PROFILE_TERMS          = "profile/terms"
    const val PROFILE_CONTACT        = "profile/contact"
    const val PROFILE_TWOFACTOR      = "profile/twofactor"
    const val PROFILE_BIOMETRIC      = "profile/biometric"
    /**
     * This is a separate top-level route, distinct from PROFILE_DEVICES.
     */
    const val LINK_DEVICE        = "link_device"
    const val SEARCH             = "search"
    const val CHANNELS           = "channels"
    /**
     * Channel routes share the "channels/" prefix. The detail route for id 5 is
     * "channels/detail/5".
     */
    const val CHANNEL_NEW        = "channels/new"
    // Channel detail routes append the channel id as an extra path segment.
    const val CHANNEL            = "channels/detail"
}
