/*
 * Offers to analyze a Gradle build error with Studio Bot. If the bot is unavailable, a sign-in
 * advertisement is shown instead. Otherwise the build configuration files are added to the error's
 * source files, and the result goes to the shared companion routine. That routine sends a prompt
 * or only stages a query, depending on whether context may be shared. Both paths return an already
 * completed future.
 */
package com.android.studio.ml.gradle

import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChatModelManager
import com.android.tools.idea.gradle.project.build.events.GradleErrorContext
import com.android.tools.idea.gradle.project.sync.idea.issues.DescribedBuildIssueQuickFix
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.ads.GeminiAdvertiser
import com.android.tools.idea.studiobot.ads.GeminiFeature
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture
import org.jetbrains.annotations.VisibleForTesting

class OpenStudioBotBuildIssueQuickFix(
  @VisibleForTesting val gradleErrorContext: GradleErrorContext
) : DescribedBuildIssueQuickFix {
  companion object {
    /**
     * A lambda, so the current chat model is looked up on each call rather than when the companion
     * loads.
     */
    val studiobotAskTextProvider = {
      val currentOrDefaultModel = ChatModelManager.getInstance().currentChatModelOrDefault
      val brandingProvider = DefaultBrandingProviderFactory.forModel(currentOrDefaultModel?.config())

      brandingProvider.askText
    }

    val studiobotAskLinkId = "open.plugin.studio.bot"

    fun runQuickFix(context: GradleErrorContext, project: Project) {
      val studioBot = StudioBot.getInstance()
      val chatService = studioBot.chat(project)
      if (studioBot.isContextAllowed(project)) {
        // When context is allowed but the chat is not ready, the query is neither sent nor staged.
        if (chatService.isReadyToReceiveQuery()) {
          chatService.sendChatQuery(
            GradleErrorContextConverter.toPrompt(context, project),
            GradleErrorContextConverter.toChatBotRequestSource(context),
          )
        }
      } else {
        // Without permission to send context, only stage the query for the user.
        chatService.stageChatQuery(
          GradleErrorContextConverter.toQuery(context),
          GradleErrorContextConverter.toChatBotRequestSource(context),
        )
      }
    }
  }

  override val id: String = studiobotAskLinkId

  /**
   * Called once at construction, so a later model change does not update this instance's text.
   */
  override val description: String = studiobotAskTextProvider()

  override fun runQuickFix(
    project: Project,
    dataContext: DataContext,
  ): CompletableFuture<out Any?> {
    if (!StudioBot.getInstance().isAvailable()) {
      val dialogInfo =
        GeminiAdvertiser.DialogInfo(
          SmlBundle.getMessage("sml.studiobot.advertiser.description.buildErrors")
        )
      GeminiAdvertiser.advertiseAndSignIn(
        project,
        GeminiFeature.ANALYZE_BUILD_ERRORS,
        dialogInfo,
      )

      // Returns early so that no query is built while the bot is unavailable.
      return CompletableFuture.completedFuture(null)
    }

    val buildConfigFiles =
      GradleBuildConfigurationContextProvider.getContext(gradleErrorContext.gradleTask, project)
    val errorContextWithFiles =
      gradleErrorContext.copy(
        sourceFiles = buildConfigFiles + gradleErrorContext.sourceFiles
      )
    runQuickFix(errorContextWithFiles, project)
    return CompletableFuture.completedFuture(null)
  }
}
