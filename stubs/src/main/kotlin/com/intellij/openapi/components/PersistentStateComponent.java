// Stand-in for the host's PersistentStateComponent: a service whose state the host stores and hands back.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
  T getState();
  void loadState(T state);
}
