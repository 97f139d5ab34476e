/*
 * Invoking it with a member stores that member in the shared state, replacing any earlier nickname
 * target.
 */
package io.dortanor.app.chat

internal class NicknameTargetHandler(
    private val nicknameTarget: androidx.compose.runtime.MutableState<io.dortanor.app.net.MemberDTO?>,
) : (io.dortanor.app.net.MemberDTO) -> Unit {
    override fun invoke(m: io.dortanor.app.net.MemberDTO) {
        nicknameTarget.value = m
    }
}
