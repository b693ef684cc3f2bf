package com.android.studio.ml.bot.action.internal

import com.android.studio.ml.ModelProvider

/** Model provider selection for the internal actions. */
class SelectModelAction {
  companion object {
    /** The registered model provider with [id], or null if none has it. */
    fun findModelProviderById(id: String): ModelProvider? = ModelProvider.getProviderById(id)
  }
}
