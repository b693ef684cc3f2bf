// Stand-in for the core's ReadAction: the core's `nonBlocking` needs the host's async execution service, so this one, keeping the core's members, runs a non-blocking read action on the calling thread.
package com.intellij.openapi.application;

import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.jetbrains.concurrency.CancellablePromise;

public abstract class ReadAction<T> extends BaseActionRunnable<T> {
  public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
    compute(() -> { action.run(); return null; });
  }

  public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
    return ApplicationManager.getApplication().runReadAction(action);
  }

  public static <T> NonBlockingReadAction<T> nonBlocking(Callable<? extends T> task) {
    return new NonBlockingReadAction<T>() {
      private Project project;
      // Unlike the core's builder, this one throws UnsupportedOperationException from these four
      // calls; only inSmartMode and executeSynchronously work.
      public NonBlockingReadAction<T> expireWhen(BooleanSupplier expireCondition) { throw new UnsupportedOperationException(); }
      public NonBlockingReadAction<T> finishOnUiThread(ModalityState modality, Consumer<? super T> uiThreadAction) { throw new UnsupportedOperationException(); }
      public NonBlockingReadAction<T> coalesceBy(Object... equality) { throw new UnsupportedOperationException(); }
      public CancellablePromise<T> submit(Executor backgroundThreadExecutor) { throw new UnsupportedOperationException(); }
      public NonBlockingReadAction<T> inSmartMode(Project project) { this.project = project; return this; }
      public T executeSynchronously() {
        if (project != null) DumbService.getInstance(project).waitForSmartMode();
        return compute(() -> {
          try { return task.call(); } catch (RuntimeException | Error e) { throw e; } catch (Exception e) { throw new RuntimeException(e); }
        });
      }
    };
  }
}
