/*
 * Callable that rejects the given block replacement suggestion when invoked.
 */
package com.android.studio.ml.suggestion.controls

private class BlockReplacementSuggestionRejectAction(
  private val control: BlockReplacementSuggestionControl
) : () -> Unit {
  override fun invoke() {
    control.reject()
  }
}
