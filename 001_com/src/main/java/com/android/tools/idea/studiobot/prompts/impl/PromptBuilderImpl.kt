/*
 * Collects messages and functions in call order and turns them into a PromptImpl on build. Each
 * message method runs its lambda on a fresh Chunks collector, so chunks from one message never
 * reach the next. The context method also keeps the files the lambda adds. Functions go into one
 * shared list, whether they arrive through functions {} or addAllFunctions.
 */
package com.android.tools.idea.studiobot.prompts.impl

import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Builds a [PromptImpl]. */
class PromptBuilderImpl(val project: Project) : PromptBuilder {
  private val messages = mutableListOf<Prompt.Message>()
  private val functions = mutableListOf<Prompt.Function>()

  /**
   * One collector serves both builder interfaces. MessageBuilder has no files method, so files
   * only fill up through the context path.
   */
  private class Chunks : PromptBuilder.MessageBuilder, PromptBuilder.ContextBuilder {
    val chunks = mutableListOf<Prompt.Chunk>()
    val files = mutableListOf<Prompt.ContextFile>()

    override fun text(text: String, filesUsed: List<VirtualFile>) {
      chunks += Prompt.TextChunk(text, filesUsed)
    }

    override fun code(code: String, language: Language, filesUsed: List<VirtualFile>) {
      chunks += Prompt.CodeChunk(code, language, filesUsed)
    }

    override fun blob(bytes: ByteArray, mimetype: MimeType, citationSources: List<Citation>, extraData: Map<String, Any?>) {
      chunks += Prompt.BlobChunk(bytes, mimetype, citationSources, extraData)
    }

    override fun files(files: List<Prompt.ContextFile>) {
      this.files += files
    }
  }

  override fun systemMessage(builderAction: PromptBuilder.MessageBuilder.() -> Unit) {
    messages += Prompt.SystemMessage(Chunks().apply(builderAction).chunks)
  }

  override fun userMessage(builderAction: PromptBuilder.MessageBuilder.() -> Unit) {
    messages += Prompt.UserMessage(Chunks().apply(builderAction).chunks)
  }

  override fun modelMessage(builderAction: PromptBuilder.MessageBuilder.() -> Unit) {
    messages += Prompt.ModelMessage(Chunks().apply(builderAction).chunks)
  }

  override fun context(builderAction: PromptBuilder.ContextBuilder.() -> Unit) {
    // ContextBuilder.virtualFile calls text and then files, so its description becomes a chunk and
    // the file itself lands in files.
    val context = Chunks().apply(builderAction)
    messages += Prompt.ContextMessage(context.chunks, context.files)
  }

  override fun functions(builderAction: PromptBuilder.FunctionsBuilder.() -> Unit) {
    object : PromptBuilder.FunctionsBuilder {
      /**
       * This goes through addAllFunctions, so functions added here join the same list as those
       * buildPrompt copies from an earlier prompt.
       */
      override fun functions(functions: List<Prompt.Function>) = addAllFunctions(functions)
    }.builderAction()
  }

  override fun addAll(prompt: Prompt) {
    // This copies messages only; buildPrompt and appendPrompt call addAllFunctions separately for
    // the functions.
    messages += prompt.messages
  }

  override fun addAllFunctions(functions: List<Prompt.Function>) {
    this.functions += functions
  }

  override fun functionCall(call: Content.FunctionCall) {
    messages += Prompt.FunctionCallMessage(call)
  }

  override fun functionResponse(name: String, response: String) {
    messages += Prompt.FunctionResponseMessage(name, response)
  }

  /**
   * toList copies both lists, so adding to this builder after build leaves the returned prompt
   * unchanged.
   */
  override fun build(): Prompt = PromptImpl(messages.toList(), functions.toList())
}
