// Stand-in for the host's toolbar layouts: buttons in one row, or wrapped onto more rows.
package com.intellij.openapi.actionSystem.toolbarLayout

interface ToolbarLayoutStrategy {
  val wraps: Boolean

  companion object {
    @JvmField val WRAP_STRATEGY = object : ToolbarLayoutStrategy { override val wraps = true }
    @JvmField val NOWRAP_STRATEGY = object : ToolbarLayoutStrategy { override val wraps = false }
  }
}
