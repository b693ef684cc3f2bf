// Stand-in for the core's CommandProcessor: the core's copy lacks `markCurrentCommandAsGlobal`, so this one comes first on the class path.
package com.intellij.openapi.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

public abstract class CommandProcessor {
  public static CommandProcessor getInstance() {
    return ApplicationManager.getApplication().getService(CommandProcessor.class);
  }

  public abstract void executeCommand(Project project, Runnable runnable, String name, Object groupId);

  public abstract Runnable getCurrentCommand();

  public abstract boolean isUndoTransparentActionInProgress();

  /** Lets the current command be undone from any editor of the project; the core keeps no undo history, so nothing is marked. */
  public void markCurrentCommandAsGlobal(Project project) { }
}
