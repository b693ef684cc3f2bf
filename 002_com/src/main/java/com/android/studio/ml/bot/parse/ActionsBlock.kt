/*
 * A Block that carries topics, dependencies and optional name suggestions instead of display text,
 * so its text is always null.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlMetadata

data class ActionsBlock(
  override val metadata: SmlMetadata,
  val topics: List<Topic>,
  val dependencies: List<DependencyInfo>,
  val nameSuggestions: NameSuggestions?) : Block() {
  override val text: String? = null
}
