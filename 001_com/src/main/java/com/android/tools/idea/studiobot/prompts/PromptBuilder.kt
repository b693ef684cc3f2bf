package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.lang.Language
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

/** Builds a [Prompt] message by message, in the order they are added. */
interface PromptBuilder {
  fun systemMessage(builderAction: MessageBuilder.() -> Unit)
  fun userMessage(builderAction: MessageBuilder.() -> Unit)
  fun modelMessage(builderAction: MessageBuilder.() -> Unit)
  fun context(builderAction: ContextBuilder.() -> Unit)
  fun functions(builderAction: FunctionsBuilder.() -> Unit)

  /** Adds the messages of [prompt], not its functions. */
  fun addAll(prompt: Prompt)
  fun addAllFunctions(functions: List<Prompt.Function>)
  fun functionCall(call: Content.FunctionCall)
  fun functionResponse(name: String, response: String)
  fun build(): Prompt

  interface MessageBuilder {
    fun text(text: String, filesUsed: List<VirtualFile>)
    fun code(code: String, language: Language, filesUsed: List<VirtualFile>)
    fun blob(bytes: ByteArray, mimetype: MimeType, citationSources: List<Citation>, extraData: Map<String, Any?>)
  }

  interface ContextBuilder {
    fun text(text: String, filesUsed: List<VirtualFile>)
    fun files(files: List<Prompt.ContextFile>)

    /** [file] after its [description]: its text, or only its [range] when [onlyRange]. */
    fun virtualFile(file: VirtualFile, description: String, attachedByUser: Boolean, range: TextRange?, onlyRange: Boolean) {
      val content = runReadAction { FileDocumentManager.getInstance().getDocument(file)?.text } ?: String(file.contentsToByteArray(), file.charset)
      text(description, listOf(file))
      files(listOf(Prompt.ContextFile(file, if (onlyRange && range != null) range.substring(content) else content, attachedByUser, range)))
    }
  }

  interface FunctionsBuilder {
    fun functions(functions: List<Prompt.Function>)
  }
}

/** Builds a prompt that starts with the messages and functions of [prompt], if given. */
fun buildPrompt(project: Project, prompt: Prompt? = null, builderAction: PromptBuilder.() -> Unit): Prompt =
  PromptBuilderImpl(project).apply {
    prompt?.let { addAll(it); addAllFunctions(it.functions) }
    builderAction()
  }.build()

/** A prompt of [first]'s messages and functions, then [second]'s. */
fun appendPrompt(project: Project, first: Prompt, second: Prompt): Prompt =
  buildPrompt(project, first) { addAll(second); addAllFunctions(second.functions) }
