// Stand-in for the host's ApplicationListener: the core's copy, with the callback after a write action added; first on the class path.
package com.intellij.openapi.application;

import java.util.EventListener;

public interface ApplicationListener extends EventListener {
  default void afterWriteActionFinished(Object action) {}
}
