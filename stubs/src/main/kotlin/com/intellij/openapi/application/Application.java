// Stand-in for the host's application interface: the core's copy with saveSettings and executeOnPooledThread added, first on the class path.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import java.util.concurrent.Future;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.ThrowableComputable;

/**
 * Declares only part of the platform's Application: the public interface also has members such as
 * exit, restart, saveAll and isActive, which code built against this stub can't call.
 */
public interface Application extends ComponentManager {
  default void invokeLaterOnWriteThread(Runnable action) { invokeLater(action, getDefaultModalityState()); }
  default void invokeLaterOnWriteThread(Runnable action, ModalityState state) { invokeLater(action, state, getDisposed()); }
  void runReadAction(Runnable action);
  <T> T runReadAction(Computable<T> computation);
  <T, E extends Throwable> T runReadAction(ThrowableComputable<T, E> computation) throws E;
  void runWriteAction(Runnable action);
  <T> T runWriteAction(Computable<T> computation);
  <T, E extends Throwable> T runWriteAction(ThrowableComputable<T, E> computation) throws E;
  boolean hasWriteAction(Class<?> actionClass);
  void assertReadAccessAllowed();
  void assertWriteAccessAllowed();
  void assertWriteIntentLockAcquired();
  void addApplicationListener(ApplicationListener listener, Disposable parent);
  boolean isWriteAccessAllowed();
  boolean isReadAccessAllowed();
  boolean isDispatchThread();
  boolean isWriteIntentLockAcquired();
  void invokeLater(Runnable runnable);
  void invokeLater(Runnable runnable, Condition<?> expired);
  void invokeLater(Runnable runnable, ModalityState state);
  void invokeLater(Runnable runnable, ModalityState state, Condition<?> expired);
  void invokeAndWait(Runnable runnable, ModalityState modalityState) throws ProcessCanceledException;
  ModalityState getCurrentModalityState();
  ModalityState getDefaultModalityState();
  ModalityState getAnyModalityState();
  boolean isUnitTestMode();
  boolean isHeadlessEnvironment();
  boolean isInternal();
  boolean isEAP();
  <T> T getServiceByClassName(String serviceClassName);

  /** Writes the settings to disk (the host's application writes the plain persistent components' states). */
  default void saveSettings() {}

  /** Runs [action] on a thread of the application's pool. */
  Future<?> executeOnPooledThread(Runnable action);
}
