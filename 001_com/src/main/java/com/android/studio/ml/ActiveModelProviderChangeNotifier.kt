package com.android.studio.ml

/** Interface for a component that can notify the underlying [ModelProvider] has changed. */
interface ActiveModelProviderChangeNotifier {
  /**
   * Must be invoked when the [ModelProvider] used changes. This allows the implementation of the
   * related classes to react to the change by taking some extra actions.
   */
  fun notifyActiveModelProviderChange()
}
