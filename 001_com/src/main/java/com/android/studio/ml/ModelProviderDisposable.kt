package com.android.studio.ml

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service

/** The parent of what model providers keep for as long as the application runs. */
@Service(Service.Level.APP)
class ModelProviderDisposable : Disposable {
  override fun dispose() {}
}
