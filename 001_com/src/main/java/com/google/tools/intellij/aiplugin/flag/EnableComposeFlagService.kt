package com.google.tools.intellij.aiplugin.flag

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

import kotlinx.coroutines.CoroutineScope

/**
 * A convenience service to enable Compose UI for the plugin
 */
@Service
class EnableComposeFlagService(scope: CoroutineScope) {
  /**
   * Always true; no flag is looked up and the scope is not used.
   */
  fun isComposeUiEnabled() = true

  companion object {
    fun getInstance() = service<EnableComposeFlagService>()
  }
}
