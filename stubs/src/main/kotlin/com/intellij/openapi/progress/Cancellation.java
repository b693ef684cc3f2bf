// Stand-in for the core's Cancellation: the core's copy lacks `ensureActive`, so this one, keeping the core's members, comes first on the class path.
package com.intellij.openapi.progress;

import com.intellij.concurrency.ThreadContext;
import com.intellij.openapi.util.ThrowableComputable;
import java.util.concurrent.CancellationException;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

public final class Cancellation {
  private static final ThreadLocal<Boolean> nonCancelable = new ThreadLocal<>();

  /** The job of the thread's coroutine context, if any. */
  public static Job currentJob() { return (Job)ThreadContext.currentThreadContext().get(Job.Key); }

  public static void checkCancelled() {
    try {
      ensureActive();
    }
    catch (CancellationException e) {
      throw new CeProcessCanceledException(e);
    }
  }

  /** Throws the current job's cancellation once that job is cancelled. */
  public static void ensureActive() {
    Job job = currentJob();
    if (job != null) JobKt.ensureActive(job);
  }

  public static boolean isInNonCancelableSection() { return nonCancelable.get() != null; }

  public static <T, E extends Exception> T computeInNonCancelableSection(ThrowableComputable<T, E> computable) throws E {
    if (isInNonCancelableSection()) return computable.compute();
    nonCancelable.set(Boolean.TRUE);
    try {
      return computable.compute();
    }
    finally {
      nonCancelable.remove();
    }
  }
}
