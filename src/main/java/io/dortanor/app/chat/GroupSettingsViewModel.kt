package io.dortanor.app.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.dortanor.app.auth.AuthRepository
import io.dortanor.app.net.ConversationDTO
import io.dortanor.app.net.MemberDTO
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GroupSettingsViewModel(app: Application) : AndroidViewModel(app) {
    private val convs = ConversationRepository()
    private val users = UserRepository()

    private val _conversation = MutableStateFlow<ConversationDTO?>(null)
    val conversation: StateFlow<ConversationDTO?> = _conversation.asStateFlow()

    private val _members = MutableStateFlow<List<MemberDTO>>(emptyList())
    val members: StateFlow<List<MemberDTO>> = _members.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    val meUserId: String? = AuthRepository.get(app).currentSession()?.userId
    val amAdmin: Boolean
        get() {
            val me = meUserId ?: return false
            return _members.value.any { it.userId == me && it.role == "admin" }
        }

    fun load(conversationId: String) {
        viewModelScope.launch {
            runCatching { convs.get(conversationId) }
                .onSuccess { (c, m) ->
                    _conversation.value = c
                    _members.value = m
                }
                .onFailure { _error.value = it.message ?: "load failed" }
        }
    }

    fun addByLookup(method: LookupMethod, key: String, onDone: () -> Unit) {
        val cid = _conversation.value?.id ?: return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            runCatching {
                val u = users.lookup(method, key.trim())
                convs.addMember(cid, u.userId)
            }.onSuccess {
                runCatching { convs.get(cid) }.onSuccess { (_, m) -> _members.value = m }
                onDone()
            }.onFailure { _error.value = it.message ?: "add failed" }
            _busy.value = false
        }
    }

    fun remove(userId: String, onLeft: (() -> Unit)? = null) {
        val cid = _conversation.value?.id ?: return
        val leavingSelf = userId == meUserId
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            runCatching { convs.removeMember(cid, userId) }
                .onSuccess {
                    if (leavingSelf) onLeft?.invoke()
                    else runCatching { convs.get(cid) }.onSuccess { (_, m) -> _members.value = m }
                }
                .onFailure { _error.value = it.message ?: "remove failed" }
            _busy.value = false
        }
    }

    fun rename(newName: String) {
        val conv = _conversation.value ?: return
        viewModelScope.launch {
            _busy.value = true
            runCatching { convs.rename(conv.id, newName) }
                .onSuccess { _conversation.value = conv.copy(displayName = newName) }
                .onFailure { _error.value = it.message ?: "rename failed" }
            _busy.value = false
        }
    }

    fun clearError() { _error.value = null }
}
