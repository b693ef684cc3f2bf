package com.android.studio.ml

import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.StateFlow

/**
 * Interface where the [ModelProvider] in use can be queried and its state observed.
 */
interface ActiveModelProvider {
  /**
   * Flow providing the active [ModelProvider]. New values will be emitted to all collectors as soon
   * as the active [ModelProvider] changes.
   *
   * @see [ActiveModelProviderChangeNotifier.notifyActiveModelProviderChange]
   */
  val modelProvider: StateFlow<ModelProvider>

  /** The active [ModelProvider]. */
  fun currentOrNull(): ModelProvider? = modelProvider.value

  companion object {
    fun getInstance(): ActiveModelProvider = service()
  }
}
