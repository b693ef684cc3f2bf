// Stand-in for the host's build output: a failed Gradle build's error, shown in a window with the quick fixes that the registrations on
// `com.android.sml.host.buildIssueQuickFix` give for it (each class made with the error's `GradleErrorContext`); a fix's button runs it.
// Build > Make Project builds the project (`assemble`) through the Gradle stand-in.
package com.android.sml.host

import com.android.tools.idea.gradle.project.build.events.GradleErrorContext
import com.android.tools.idea.gradle.project.sync.idea.issues.DescribedBuildIssueQuickFix
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.android.tools.idea.gradle.util.GradleProjectSystemUtil
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.xmlb.annotations.Attribute
import java.awt.BorderLayout
import java.awt.GraphicsEnvironment
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import org.jetbrains.plugins.gradle.service.execution.GradleExecutionHelper

class BuildIssueQuickFixBean {
  @Attribute("implementation") @JvmField var implementation: String = ""
}

object BuildOutput {
  const val EP_NAME = "com.android.sml.host.buildIssueQuickFix"

  fun menu(project: Project) = JMenu("Build").apply {
    add(JMenuItem("Make Project").apply { addActionListener { thread { runCatching { make(project) } } } })
  }

  private fun make(project: Project) {
    val id = ExternalSystemTaskId.create(GradleProjectSystemUtil.GRADLE_SYSTEM_ID, ExternalSystemTaskType.EXECUTE_TASK, project)
    val listener = object : ExternalSystemTaskNotificationListener {
      override fun onTaskOutput(id: ExternalSystemTaskId, text: String, isStdOut: Boolean) = print(text)
    }
    GradleExecutionHelper().execute(project.basePath!!, null, id, listener, null) { it.newBuild().forTasks("assemble").run() }
  }

  /** Shows that the build of the project at [projectPath] failed with [context]'s error, with the registered quick fixes. */
  fun failed(projectPath: String, context: GradleErrorContext) {
    if (GraphicsEnvironment.isHeadless()) return
    val project = ProjectManager.getInstance().openProjects.firstOrNull { it.basePath == projectPath } ?: return
    val fixes = ExtensionPointName<BuildIssueQuickFixBean>(EP_NAME).extensionList.map {
      Class.forName(it.implementation).getConstructor(GradleErrorContext::class.java).newInstance(context) as DescribedBuildIssueQuickFix
    }
    SwingUtilities.invokeLater {
      JFrame("Build Output").apply {
        contentPane.add(JScrollPane(JTextArea("Build failed${context.gradleTask?.let { " in $it" } ?: ""}:\n${context.errorMessage}", 6, 60).apply { isEditable = false }))
        contentPane.add(JPanel().apply {
          fixes.forEach { fix -> add(JButton(fix.description).apply { addActionListener { fix.runQuickFix(project, DataContext.EMPTY_CONTEXT) } }) }
        }, BorderLayout.SOUTH)
        pack()
        isVisible = true
      }
    }
  }
}
