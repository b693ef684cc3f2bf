package com.android.studio.ml.bot.diff

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project

import org.jetbrains.annotations.TestOnly

/**
 * Interface for objects that implement the Source for "Accept" / "Apply" actions in a Diff window.
 */
interface DiffChangesAcceptor : Disposable {

  /**
   * Apply all the changes which have not been applied or rejected.
   *
   * @param project The [Project] of the current editor.
   */
  fun acceptAllChanges(project: Project)

  /** Called when editors and action buttons have been added after the diff has been requested. */
  fun onInit()

  /** Reruns diff calculations synchronously for a very limited set of test scenarios. */
  @TestOnly
  fun performRediffInTests()
}
