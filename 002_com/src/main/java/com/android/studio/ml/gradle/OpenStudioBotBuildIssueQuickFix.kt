package com.android.studio.ml.gradle

import com.android.studio.ml.SmlBundle
import com.android.tools.idea.gradle.project.build.events.GradleErrorContext
import com.android.tools.idea.gradle.project.sync.idea.issues.DescribedBuildIssueQuickFix
import com.android.tools.idea.studiobot.ChatService
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.VisibleForTesting
import java.util.concurrent.CompletableFuture

/**
 * Quick fix that can be associated with [GradleBuildIssue], that sends the [com.android.tools.idea.gradle.project.build.events.GradleErrorContext] to Studio Bot to ask it about the issue.
 *
 * The issue becomes available in the build output as a hyperlink which, when clicked, will bring up this quickfix.
 */
class OpenStudioBotBuildIssueQuickFix(
  /* this is test-visible just to help with testing internals. Ideally, this is private */
  @VisibleForTesting val gradleErrorContext: GradleErrorContext,
) : DescribedBuildIssueQuickFix {
  companion object {
    val studiobotAskText: String = SmlBundle.message("sml.studiobot.ask.generic.text")
    val studiobotAskLinkId = "open.plugin.studio.bot"

    fun runQuickFix(context: GradleErrorContext, project: Project) {
      val studioBot = StudioBot.getInstance()
      val studioBotService = studioBot.chat(project)

      // Without context permission the query is only staged, not sent, and it uses the bare query
      // instead of the project-aware prompt.
      if (studioBot.isContextAllowed(project)) {
        // If the chat service is not ready, nothing is sent or staged, so the click has no effect.
        if (studioBotService.isReadyToReceiveQuery()) {
          studioBotService.sendChatQuery(
            GradleErrorContextConverter.toPrompt(context, project),
            GradleErrorContextConverter.toChatBotRequestSource(context),
          )
        }
      } else {
        studioBotService.stageChatQuery(
          GradleErrorContextConverter.toQuery(context),
          GradleErrorContextConverter.toChatBotRequestSource(context),
        )
      }
    }
  }

  override val id: String = studiobotAskLinkId

  override val description: String = studiobotAskText

  override fun runQuickFix(project: Project, dataContext: DataContext): CompletableFuture<*> {
    val gradleBuildConfiguration = GradleBuildConfigurationContextProvider.getContext(gradleErrorContext.gradleTask, project)

    // Build-configuration files go ahead of the error's own source files in the context handed to
    // Studio Bot.
    val updatedGradleErrorContext =
      gradleErrorContext.copy(
        sourceFiles = gradleBuildConfiguration + gradleErrorContext.sourceFiles
      )

    runQuickFix(updatedGradleErrorContext, project)
    // Work is started before returning, so the future is already complete and carries no result.
    return CompletableFuture.completedFuture(null)
  }
}
