// Stand-in for the host's quick fix of a build issue: a link [description] in the build output that runs the fix.
package com.android.tools.idea.gradle.project.sync.idea.issues

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture

interface DescribedBuildIssueQuickFix {
  val id: String
  val description: String

  fun runQuickFix(project: Project, dataContext: DataContext): CompletableFuture<*>
}
