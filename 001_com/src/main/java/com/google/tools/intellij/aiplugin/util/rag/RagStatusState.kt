package com.google.tools.intellij.aiplugin.util.rag

import com.google.aiplugin.rag.internal.RagIndexerProvider
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Whether the code index that grounds answers in the project runs: `enabled` or `disabled`. */
@Service
class RagStatusState {
  val ragStatus: String
    get() = if (service<RagIndexerProvider>().getIndexer() != null) "enabled" else "disabled"
}
