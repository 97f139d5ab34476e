package io.dortanor.app.privacy

/** How long duress mode stays active once activated. */
enum class DuressCooldown(val hours: Int) {
    H1(1),
    H4(4),
    H24(24),
    /**
     * The -1 is never used as hours. activate() checks isIndefinite first and stores 0 as the
     * expiry.
     */
    UntilCleared(-1),
    ;

    val isIndefinite: Boolean get() = this == UntilCleared
}
