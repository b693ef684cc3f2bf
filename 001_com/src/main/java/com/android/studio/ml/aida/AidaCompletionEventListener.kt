package com.android.studio.ml.aida

import com.android.studio.ml.SmlCodeCompletionEventListener
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Receives the completion events of the remote model service's provider. */
@Service
class AidaCompletionEventListener : SmlCodeCompletionEventListener {
  companion object {
    fun getInstance(): AidaCompletionEventListener = service()
  }
}
