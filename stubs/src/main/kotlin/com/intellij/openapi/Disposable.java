// Stand-in for the core's Disposable: the core's copy lacks `Default`, so this one, keeping `Parent`, comes first on the class path.
package com.intellij.openapi;

public interface Disposable {
  void dispose();

  interface Parent extends Disposable {
    void beforeTreeDispose();
  }

  /** A disposable with nothing of its own to release: only what is registered under it. */
  interface Default extends Disposable {
    @Override
    default void dispose() { }
  }
}
