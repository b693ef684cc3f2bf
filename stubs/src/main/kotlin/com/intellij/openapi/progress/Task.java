// Stand-in for the core's Task: the core's copy lacks the background task's (project, title, cancellable) constructor, so this one, keeping the core's members, comes first on the class path.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.EdtReplacementThread;
import com.intellij.openapi.project.Project;
import javax.swing.JComponent;

/** Work run with a progress indicator, with callbacks when it ends. */
public abstract class Task implements Progressive, TaskInfo {
  protected final Project myProject;
  protected final JComponent myParentComponent;
  protected String myTitle;
  private final boolean myCanBeCancelled;

  Task(Project project, JComponent parentComponent, String title, boolean canBeCancelled) {
    myProject = project;
    myParentComponent = parentComponent;
    myTitle = title;
    myCanBeCancelled = canBeCancelled;
  }

  public void onCancel() {}
  public void onSuccess() {}
  public void onError(Exception error) {}
  public void onThrowable(Throwable error) { if (error instanceof Exception) onError((Exception) error); }
  public void onFinished() {}
  public EdtReplacementThread whereToRunCallbacks() { return EdtReplacementThread.EDT_WITH_IW; }
  public final Project getProject() { return myProject; }
  public final JComponent getParentComponent() { return myParentComponent; }
  public final String getTitle() { return myTitle; }
  /**
   * A fixed text in this stub. The platform's Task keeps the cancel text in a field that
   * setCancelText can change.
   */
  public final String getCancelText() { return "Cancel"; }
  /**
   * Always false in this stub. The platform's Task reports headless when the application runs in
   * unit-test or headless mode.
   */
  public boolean isHeadless() { return false; }
  public final boolean isCancellable() { return myCanBeCancelled; }
  public abstract boolean isModal();
  public final Modal asModal() { if (isModal()) return (Modal) this; throw new IllegalStateException("Not a modal task"); }
  public final Backgroundable asBackgroundable() { if (!isModal()) return (Backgroundable) this; throw new IllegalStateException("Not a background task"); }

  /** Work run in the background. */
  public abstract static class Backgroundable extends Task implements PerformInBackgroundOption {
    private final PerformInBackgroundOption myBackgroundOption;

    public Backgroundable(Project project, String title) { this(project, title, true); }
    public Backgroundable(Project project, String title, boolean canBeCancelled) { this(project, title, canBeCancelled, null); }
    public Backgroundable(Project project, String title, boolean canBeCancelled, PerformInBackgroundOption backgroundOption) {
      this(project, null, title, canBeCancelled, backgroundOption);
    }
    public Backgroundable(Project project, JComponent parentComponent, String title, boolean canBeCancelled, PerformInBackgroundOption backgroundOption) {
      super(project, parentComponent, title, canBeCancelled);
      myBackgroundOption = backgroundOption;
    }

    @Override public boolean shouldStartInBackground() { return myBackgroundOption == null || myBackgroundOption.shouldStartInBackground(); }
    @Override public final boolean isModal() { return false; }
    public boolean isConditionalModal() { return myBackgroundOption != null; }
  }

  /** Work run while the user waits. */
  public abstract static class Modal extends Task {
    public Modal(Project project, String title, boolean canBeCancelled) { this(project, null, title, canBeCancelled); }
    public Modal(Project project, JComponent parentComponent, String title, boolean canBeCancelled) { super(project, parentComponent, title, canBeCancelled); }
    @Override public final boolean isModal() { return true; }
  }

  /** Modal work that gives a result. */
  public abstract static class WithResult<T, E extends Exception> extends Modal {
    private T myResult;
    private Throwable myError;

    protected WithResult(Project project, String title, boolean canBeCancelled) { super(project, title, canBeCancelled); }

    protected abstract T compute(ProgressIndicator indicator) throws E;

    @Override public final void run(ProgressIndicator indicator) {
      try { myResult = compute(indicator); } catch (Throwable t) { myError = t; }
    }

    @SuppressWarnings("unchecked")
    public T getResult() throws E {
      if (myError instanceof RuntimeException) throw (RuntimeException) myError;
      if (myError instanceof Error) throw (Error) myError;
      if (myError != null) throw (E) myError;
      return myResult;
    }
  }
}
