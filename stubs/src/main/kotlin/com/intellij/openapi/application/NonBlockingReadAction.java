// Stand-in for the core's NonBlockingReadAction: the core's copy lacks `inSmartMode` and `executeSynchronously`, so this one, keeping the core's members, comes first on the class path.
package com.intellij.openapi.application;

import com.intellij.openapi.project.Project;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.jetbrains.concurrency.CancellablePromise;

public interface NonBlockingReadAction<T> {
  NonBlockingReadAction<T> expireWhen(BooleanSupplier expireCondition);
  NonBlockingReadAction<T> finishOnUiThread(ModalityState modality, Consumer<? super T> uiThreadAction);
  NonBlockingReadAction<T> coalesceBy(Object... equality);
  CancellablePromise<T> submit(Executor backgroundThreadExecutor);
  /** Runs only once [project] is out of dumb mode. */
  NonBlockingReadAction<T> inSmartMode(Project project);
  /** Runs the action in a read action on this thread and gives its result. */
  T executeSynchronously();
}
