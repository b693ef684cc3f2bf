package com.android.studio.ml.designer.compose.preview.agents

import com.android.tools.idea.common.error.Issue
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.intellij.openapi.vfs.VirtualFile

/**
 * Interface for invoking various AI agents for Compose preview actions.
 *
 * This interface abstracts the process of calling specific AI agents for tasks like matching UI to
 * an image, transforming a preview, converting a screenshot to code, and fixing lint issues.
 */
interface AgentInvoker {
  /**
   * Invokes an agent to match the UI in the preview to a target image.
   *
   * @param targetImage The target image for the UI match.
   */
  fun invokeMatchUiToTargetImageAgent(targetImage: Blob)

  /**
   * Invokes an agent to transform the current preview based on a user query.
   *
   * @param userQuery The user's query for transforming the preview.
   */
  fun invokeTransformPreviewAgent(userQuery: String)

  /**
   * Invokes an agent to convert a screenshot of a UI to compose code.
   *
   * @param targetImage The target image the screenshot-to-code agent needs to replicate.
   * @param sourceFile The file to which the generated code should be added.
   */
  fun invokeScreenToCodeAgent(targetImage: Blob, sourceFile: VirtualFile)

  /**
   * Invokes an agent to fix Visual Lint issues in a composable preview.
   *
   * @param composableName The name of the composable with the issues.
   * @param filePath The file path containing the composable.
   * @param initialVisualLintIssues A list of the visual lint issues to fix.
   */
  fun invokeFixVisualLintIssuesAgent(
    composableName: String,
    filePath: String,
    initialVisualLintIssues: List<VisualLintRenderIssue>,
    displayText: String
  )

  /** Invokes an agent to fix render issues in the preview. */
  fun invokeFixRenderIssuesAgent(issues: List<Issue>)
}
