/*
 * Turns a streamed series of chat responses into editor chat content and supplies a chat model
 * provider built on that stream. The model side maps prompt messages to a chat request, picks an
 * agent, streams replies through AiPluginApi, and marks prompt citations in the selected editor
 * before the stream reaches the converter. The converter keeps one shared buffer of text,
 * citations, file usage and code-block file edits, then flushes it as separate Content items for
 * prose and for each fenced code block. Flushing happens at every fence, after every response
 * chunk and once at the end of the stream. The provider reports itself ready only after onboarding
 * has finished.
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.CompletionModel
import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.FileUsage
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.api.services.cloudcode_pa.v1internal.model.ChatMessage
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatRequest
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatResponse
import com.google.api.services.cloudcode_pa.v1internal.model.WorkspaceChange
import com.google.common.annotations.VisibleForTesting
import com.google.tools.intellij.aiplugin.crescendo.AgentsToolsService
import com.google.tools.intellij.aiplugin.onboarding.AiPluginOnboardingProvider
import com.google.tools.intellij.aiplugin.onboarding.AiPluginOnboardingState
import com.google.tools.intellij.aiplugin.recitation.RecitationGutterService
import com.google.tools.intellij.aiplugin.recitation.RecitationTrackingService
import com.google.tools.intellij.aiplugin.recitation.RecitationUtils
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.google.tools.intellij.aiplugin.util.currentProject
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach

/**
 * Adds an [IntegrateCodeBlockMetadata.FileChange] to the provided [codeBlockMetadata] for each
 * file change in [workspaceChange].
 */
internal fun updateCodeBlockMetadata(
  workspaceChange: WorkspaceChange,
  codeBlockMetadata: MutableList<IntegrateCodeBlockMetadata.FileChange>,
) {
  // A null file list adds nothing, so a response without file edits leaves the metadata unchanged.
  workspaceChange.files?.forEach { file ->
    codeBlockMetadata.add(
      IntegrateCodeBlockMetadata.FileChange(
        file.filePath,
        file.newText,
        // We use default value 0 if the model doesn't set the index value.
        file.codeBlockIndex ?: 0,
      )
    )
  }
}

/**
 * Streams the response from Code Assist API as [Content] after adding the code block metadata for
 * the workspace agent. Text outside of code blocks and the contents of code blocks are emitted as
 * separate [Content]s, each code block content wrapped in its own markdown fences.
 */
@VisibleForTesting
internal fun Flow<GenerateChatResponse>.mergeCodeBlocksAndConvertToTextContent(): Flow<Content> = flow {
  val textBuffer = StringBuilder()
  val citations = mutableListOf<Citation>()
  var fileUsage = FileUsage()
  var insideCodeBlock = false
  // Holds one or two backticks that ended the previous chunk, because they may be the start of a
  // fence that the next chunk completes.
  var tickBuffer = ""
  // Holds the opening fence line, including its language tag and newline; an empty value means
  // that line has not been fully received yet.
  var codeBlockStart: String = ""
  val codeBlockMetadata: MutableList<IntegrateCodeBlockMetadata.FileChange> = mutableListOf()

  // Text can be empty while citations, file usage or edits are pending, and those still produce a
  // Content so they are not lost.
  fun shouldEmit(): Boolean =
    textBuffer.isNotEmpty() ||
      citations.isNotEmpty() ||
      !fileUsage.isEmpty() ||
      codeBlockMetadata.isNotEmpty()

  fun clearBuffer() {
    textBuffer.clear()
    citations.clear()
    // File usage is replaced rather than cleared because it is accumulated with += into a new
    // value.
    fileUsage = FileUsage()
    codeBlockMetadata.clear()
  }

  suspend fun FlowCollector<Content>.emitTextBufferIfAny() {
    if (shouldEmit()) {
      emit(
        Content.TextContent(
          text = textBuffer.toString(),
          citations = citations.toList(),
          metadata = createCodeBlockMetadataMap(codeBlockMetadata),
          fileUsage = fileUsage,
        )
      )
      clearBuffer()
    }
  }

  fun parseCodeBlockStartIfPossible() {
    if (textBuffer.startsWith("```") && textBuffer.contains("\n")) {
      // For example, "```kotlin\nval x" yields the start "```kotlin\n" and leaves "val x" in the
      // buffer.
      codeBlockStart = textBuffer.substring(0, textBuffer.indexOf("\n") + 1)
      textBuffer.delete(0, textBuffer.indexOf("\n") + 1)
    }
  }
  suspend fun FlowCollector<Content>.emitCodeBufferIfAny() {
    parseCodeBlockStartIfPossible()
    // Until the whole opening line has arrived, nothing is emitted and the code keeps
    // accumulating.
    if (codeBlockStart != "" && shouldEmit()) {
      emit(
        Content.TextContent(
          text =
            codeBlockStart +
              textBuffer.toString() +
              ("" + if (textBuffer.endsWith("```")) "" else "\n" + "```"),
          citations = citations.toList(),
          metadata = createCodeBlockMetadataMap(codeBlockMetadata),
          fileUsage = fileUsage,
        )
      )
      clearBuffer()
    }
  }

  // Each response's citations, file usage and edits are added before its markdown is scanned, so
  // they ride on the next Content flushed, which may be prose that precedes a fence.
  this@mergeCodeBlocksAndConvertToTextContent.collect { response ->
    citations.addAll(
      service<RecitationUtils>().buildCitationsList(response.citations)
        + service<RecitationUtils>().buildPromptCitationsList(response.promptCitations)
    )
    fileUsage += getFileUsage(response)
    response.workspaceChange?.let { workspaceChange ->
      updateCodeBlockMetadata(workspaceChange, codeBlockMetadata)
    }

    // Prepending the held ticks lets a fence split across chunks, such as "``" then "`kotlin", be
    // found as one "```".
    val markdownChunk = tickBuffer + (response.markdown ?: "")

    var i = 0
    var lastIndex = 0
    // The `also` stores each match index in i; each pass handles one complete fence.
    while (markdownChunk.indexOf("```", lastIndex).also { i = it } != -1) {
      if (!insideCodeBlock) {
        // Prose before an opening fence is flushed on its own, so text and code never share one
        // Content.
        textBuffer.append(markdownChunk.substring(lastIndex, i))
        emitTextBufferIfAny()
        insideCodeBlock = true
        textBuffer.append("```")
      } else {
        // The closing fence is included by taking the text up to i + 3.
        textBuffer.append(markdownChunk.substring(lastIndex, i + 3))
        emitCodeBufferIfAny()
        insideCodeBlock = false
        // The start is reset so the next block parses its own opening line.
        codeBlockStart = ""
      }
      lastIndex = i + 3
    }

    // "``" is tested before "`" because a chunk ending in two ticks also ends in one; for "Hi ``",
    // "Hi " is kept and "``" is held back.
    if (markdownChunk.endsWith("``") && !markdownChunk.endsWith("```")) {
      textBuffer.append(markdownChunk.substring(lastIndex, markdownChunk.lastIndexOf("``")))
      tickBuffer = "``"
    } else if (markdownChunk.endsWith("`") && !markdownChunk.endsWith("```")) {
      textBuffer.append(markdownChunk.substring(lastIndex, markdownChunk.lastIndexOf("`")))
      tickBuffer = "`"
    } else {
      textBuffer.append(markdownChunk.substring(lastIndex))
      tickBuffer = ""
    }

    // Flushing after every chunk streams output as it arrives; inside a block, each partial flush
    // is wrapped in its own fences.
    if (insideCodeBlock) {
      emitCodeBufferIfAny()
    } else {
      emitTextBufferIfAny()
    }
  }

  // At the end of the stream, any held ticks were not part of a fence and are kept as plain text.
  textBuffer.append(tickBuffer)
  if (insideCodeBlock) {
    emitCodeBufferIfAny()
  } else {
    emitTextBufferIfAny()
  }
}

/**
 * Returns an empty map for no edits; otherwise a single entry holds a copy of the list, taken
 * before the caller clears it.
 */
internal fun createCodeBlockMetadataMap(
  codeBlockMetadata: List<IntegrateCodeBlockMetadata.FileChange>
): Map<String, Any> {
  return codeBlockMetadata
    .takeIf { it.isNotEmpty() }
    ?.let {
      mapOf(
        "INTEGRATE_CHAT_CODE_BLOCK" to
          IntegrateCodeBlockMetadata.FileChanges(it.toList())
      )
    }
    ?: mapOf()
}

/** Convert a list of [Prompt.Message] into a list of [ChatMessage]. */
private fun List<Prompt.Message>.toChatMessages(): List<ChatMessage> {
  // Model messages become author "SYSTEM" and user messages become "USER"; any other message type
  // is dropped.
  return mapNotNull {
    when (it) {
      is Prompt.ModelMessage ->
        ChatMessage().setContent(it.queryString()).setAuthor("SYSTEM")
      is Prompt.UserMessage -> ChatMessage().setContent(it.queryString()).setAuthor("USER")
      else -> null
    }
  }
}

/** Combines the fully and partially included files of [response] into one [FileUsage]. */
private fun getFileUsage(response: GenerateChatResponse): FileUsage {
  val fileUsage = response.fileUsage
  // A set is used, so a path listed as both fully and partially included counts once.
  val usedFiles = mutableSetOf<String>()
  usedFiles.addAll(fileUsage?.includedFiles ?: listOf())
  usedFiles.addAll(fileUsage?.partiallyIncludedFiles ?: listOf())

  return FileUsage(usedFiles)
}


/**
 * The other product's model provider: chat through the code-assist API as the signed-in user, in the Cloud project
 * the user chose, once the user's tier-based onboarding is done. A query that names an agent (`@` and its name or
 * handle) goes to that agent; the sources the prompt recites are marked in the editor the prompt came from.
 */
class AiPluginModel : ModelProvider {
  override val id = "com.google.tools.intellij.aiplugin.AiPluginModel"

  override fun displayName() = "Gemini Code Assist"

  override val model: Model = object : Model {
    // Suggestions are turned off for this model.
    override fun config() = ModelConfig(emptySet(), -1, -1, suggestionsSupported = false)

    override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> {
      val messages = prompt.messages.toChatMessages()
      // The last message becomes the query and all earlier ones become the history; with no
      // messages the query is empty.
      val query = messages.lastOrNull()?.getContent().orEmpty()
      val agents = service<AgentsToolsService>().agentsToolsList
      val request = GenerateChatRequest().apply {
        project = service<CaicProjectService>().caicProjectId.value
        history = messages.dropLast(1)
        userMessage = query
        // An agent set in the config metadata wins; otherwise the first agent whose non-empty
        // handle or display name follows "@" in the query is picked, by substring match, so "ask
        // @docs" selects handle "docs".
        agentId = (config.metadata[AgentsToolsService.TOOL_CONFIG_METADATA] as? AgentsToolsService.AgentsToolsConfig)?.agentId
          ?: agents.firstOrNull { a -> listOf(a.handle, a.displayProperties.displayName).any { it.isNotEmpty() && query.contains("@$it") } }?.agentId
        metadata = PluginInfoUtil.buildClientMetadata()
      }
      // The project is read once, at request time, and reused for every response in the stream.
      val project = currentProject
      return AiPluginApi.getInstance().generateChat(request)
        .onEach { response -> if (project != null) trackPromptCitations(project, response) }
        .mergeCodeBlocksAndConvertToTextContent()
    }
  }

  /** Keeps the prompt's recited sources for the file of the selected editor, and marks its editors. */
  private fun trackPromptCitations(project: Project, response: GenerateChatResponse) {
    val citations = service<RecitationUtils>().buildPromptCitationsList(response.promptCitations)
    // Citations are built before the editor check, but nothing is recorded without a selected text
    // editor or when the list is empty.
    val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return
    if (citations.isEmpty()) return
    RecitationTrackingService.getInstance(project).addPromptCitations(editor.virtualFile, citations)
    service<RecitationGutterService>().render(editor)
  }

  override val completionModel: CompletionModel = object : CompletionModel.JavaAdapter() {
    // Every MIME type is reported as unsupported, so this provider offers no completions.
    override fun isSupportedLanguageString(mimeTypeString: String) = false
  }

  /**
   * The provider uses the same onboarding state instance that the state getter reads.
   */
  override fun createOnboardingProvider(project: Project): OnboardingProvider = AiPluginOnboardingProvider(AiPluginOnboardingState.getInstance())

  /**
   * The state is read fresh on each access; any onboarding state other than ONBOARDED reports
   * Onboarding.
   */
  override val state: ModelProvider.State
    get() = if (AiPluginOnboardingState.getInstance().currentState.value == OnboardingState.State.ONBOARDED) ModelProvider.State.Ready
    else ModelProvider.State.Onboarding()

  override fun isEnabled() = true

  override fun isGeoLocked() = false
}
