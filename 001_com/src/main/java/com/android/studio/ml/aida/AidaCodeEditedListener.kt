package com.android.studio.ml.aida

import com.android.studio.ml.SmlCodeEditedListener
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Receives the code-edit events of the remote model service's provider. */
@Service
class AidaCodeEditedListener : SmlCodeEditedListener {
  companion object {
    fun getInstance(): AidaCodeEditedListener = service()
  }
}
