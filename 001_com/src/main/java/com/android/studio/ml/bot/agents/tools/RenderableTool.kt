/*
 * Gives a tool a UI controller for its argument type.
 */
package com.android.studio.ml.bot.agents.tools

interface RenderableTool<Args> {
  val controller: ToolUIController<Args>
}
