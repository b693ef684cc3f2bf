package com.android.studio.ml.bot.ui.compose.timeline.context

import com.android.studio.ml.bot.context.ChatContextProvider
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** Fills the context drawer's [state]: the files the user attached, kept by [ContextDrawerPersister], and what each context provider offers. */
class ContextDrawerController(private val project: Project, scope: CoroutineScope) {
  val state = ContextDrawerState()

  init {
    ContextDrawerPersister.getInstance().userAttachments.onEach { state.userAttachments = it }.launchIn(scope)
  }

  /** Asks the context providers again; each keeps its toggle, a new one starts as it says. */
  suspend fun refreshGeminiContext() {
    val enabled = state.geminiProviders.orEmpty().associate { it.provider to it.enabled }
    state.geminiProviders = ChatContextProvider.providers.map {
      ContextDrawerState.ContextProviderWithAttachments(it, it.getContext(project).toList(), enabled[it] ?: it.contextDrawerDisplayInfo?.enabledByDefault ?: true)
    }
  }
}
