/*
 * Callable that accepts the given block replacement suggestion when invoked.
 */
package com.android.studio.ml.suggestion.controls

private class BlockReplacementSuggestionAcceptAction(
  private val control: BlockReplacementSuggestionControl
) : () -> Unit {
  override fun invoke() {
    control.accept()
  }
}
