/*
 * Turns the layout inspector's AI link text in an editor's output into hyperlinks that start a
 * state inspection agent. The filter maps a matching line to document offsets. When clicked, the
 * hyperlink gathers the inspected composable stored on the editor and a stack trace taken at the
 * caret. It then builds the agent and hands it to the bot tool window on the UI thread.
 */
package com.android.studio.ml.layoutinspector

import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ResponseMode
import com.android.tools.idea.layoutinspector.stateinspection.LAYOUT_INSPECTOR_COMPOSABLE_INSPECTED_KEY
import com.android.tools.idea.layoutinspector.stateinspection.LayoutInspectorExplainWithAIHyperLinkInfo
import com.android.tools.idea.studiobot.StudioBot
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project

@Suppress("AccessStaticViaInstance")
class StateInspectionFilter(private val editor: EditorEx) : Filter {
  companion object {
    /**
     * This is computed once, when the companion is first loaded, and a line matches only if it
     * contains exactly this text with the first party branding's ask wording.
     */
    val linkText =
      StudioGeminiBundle.message(
        "layout.inspector.studio.bot.link.text",
        DefaultBrandingProviderFactory.forFirstParty().askText,
      )
  }

  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    if (!StudioBot.getInstance().isAvailable) {
      return null
    }

    // entireLength is the text length through the end of this line, so the difference is where the
    // line starts. For entireLength 120 and a 30 character line, startDiff is 90. Link text found
    // at index 5 with length 10 then spans offsets 95 to 105.
    val startDiff = entireLength - line.length
    // Only the first occurrence on a line becomes a link.
    val startPoint = line.indexOf(linkText)
    if (startPoint < 0) return null

    val endPoint = startPoint + linkText.length
    val item = Filter.ResultItem(startPoint + startDiff, endPoint + startDiff, StudioBotHyperlinkInfo(editor))
    return Filter.Result(listOf(item))
  }

  private class StudioBotHyperlinkInfo(private val editor: EditorEx) : HyperlinkInfo, LayoutInspectorExplainWithAIHyperLinkInfo {
    override fun navigate(project: Project) {
      // Each guard returns quietly, so a click does nothing when the agent is unavailable, when
      // the chat cannot take an agent-mode query, or when the editor carries no inspected
      // composable data.
      if (!project.stateInspectionAgentAvailable()) return
      if (!StudioBot.getInstance().chat(project).isReadyToReceiveQuery(ResponseMode.Agent)) return

      val data = editor.getUserData(LAYOUT_INSPECTOR_COMPOSABLE_INSPECTED_KEY) ?: return
      val document = editor.document
      // The stack trace is taken at the editor's caret offset at the moment the link is clicked.
      val stackTraceWithStateReadsString = extractStateReadWithStackTrace(document, editor.caretModel.offset)
      val tools = ToolsProvider.getTools(project)
      val agent = StateInspectionAgent(data.composable, data.fileName, stackTraceWithStateReadsString, tools)
      val sessionDisplayName = "Recomposition State Reads"
      val promptText = "Explain State Read for ${data.composable}"
      // invokeLater defers starting the session so that the tool window is used on the event
      // dispatch thread after navigate returns.
      ApplicationManager.getApplication().invokeLater {
        BotToolWindowService.getInstance(project)
          .runAgentOnPinnedSession(agent, promptText, sessionDisplayName)
      }
    }
  }
}
