package com.android.studio.ml.bot.ui.compose.timeline.context

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ContextDrawerAttachment
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * State wrapper for the context drawer, keeping track of the currently accumulated context the user
 * wants to attach to their query, as well as the ones proposed by Gemini.
 */
class ContextDrawerState {
  private val _userAttachments: MutableStateFlow<PersistentList<ContextDrawerAttachment>> =
    MutableStateFlow(persistentListOf<ContextDrawerAttachment>())
  val userAttachmentsStateFlow: StateFlow<List<ContextDrawerAttachment>> =
    _userAttachments.asStateFlow()
  var userAttachments: List<ContextDrawerAttachment>
    get() = _userAttachments.value
    internal set(value: List<ContextDrawerAttachment>) {
      // Stored as a persistent list, so collectors of userAttachmentsStateFlow only ever see a
      // list that cannot be modified in place.
      _userAttachments.update { value.toPersistentList() }
    }

  /**
   * Null means no Gemini providers have been set. isEmpty treats null and an empty list the same.
   */
  private val _geminiProviders = MutableStateFlow<List<ContextProviderWithAttachments>?>(null)
  val geminiProvidersStateFlow: StateFlow<List<ContextProviderWithAttachments>?> =
    _geminiProviders.asStateFlow()

  var geminiProviders: List<ContextProviderWithAttachments>?
    get() = _geminiProviders.value
    internal set(value) {
      _geminiProviders.update { value }
    }

  /**
   * Returns whether the drawer is empty, i.e. does not contain any user or Gemini context
   * attachments.
   */
  fun isEmpty(): Boolean {
    return userAttachments.isEmpty() && _geminiProviders.value.isNullOrEmpty()
  }

  /**
   * Get a count of the number of currently enabled Gemini attachments that are context drawer
   * attachments.
   */
  fun getGeminiAttachmentCount(): Int {
    return _geminiProviders.value?.sumOf { provider ->
      if (provider.enabled) {
        // Only ContextDrawerAttachment entries are counted, unlike getGeminiContext. An enabled
        // provider with two drawer attachments and one other attachment counts 2 here but gives 3
        // there.
        provider.attachments.filterIsInstance<ContextDrawerAttachment>().size
      } else {
        0
      }
    } ?: 0
  }

  fun toggle(provider: ChatContextProvider, enabled: Boolean) {
    _geminiProviders.update {
      // A null list stays null. Every entry whose provider equals the given one is updated, and
      // the rest are kept unchanged.
      it?.map { state ->
        when {
          state.provider != provider -> state
          else -> state.copy(enabled = enabled)
        }
      }
    }
  }

  fun getGeminiContext(): List<Attachment> =
    geminiProviders?.flatMap { if (it.enabled) it.attachments else emptyList() } ?: emptyList()

  fun removeAttachment(file: ContextDrawerAttachment) {
    // The user list is not edited here. Removal goes through ContextDrawerPersister.
    ContextDrawerPersister.getInstance().removeAttachment(file)
    MetricsReporter.getInstance()
      .logChatBotEvent(
        ChatBotEvent.ContextDrawerEvent(
          ChatBotEvent.ContextDrawerEventType.CONTEXT_DRAWER_ITEM_REMOVED
        )
      )
  }

  fun clearUserAttachments() {
    // Passes the current snapshot of user attachments and, unlike removeAttachment, logs no
    // metrics event.
    ContextDrawerPersister.getInstance().removeAttachments(_userAttachments.value)
  }

  data class ContextProviderWithAttachments(
    val provider: ChatContextProvider,
    val attachments: List<Attachment>,
    val enabled: Boolean,
  )
}
