/*
 * Tests how PromptBuilderImpl turns builder calls into a Prompt. Context and user blocks become
 * messages in call order, and addAll and buildPrompt differ in what they carry over from an
 * existing prompt. Both tests share one mock project and one in-memory file.
 */
package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.mock.MockProject
import com.intellij.openapi.util.Disposer
import com.intellij.testFramework.LightVirtualFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PromptBuilderImplTest {
  private val project = MockProject(null, Disposer.newDisposable())
  private val file = LightVirtualFile("Main.kt", "fun main() {}")

  @Test
  fun `context files and a query become a context message then a user message`() {
    val prompt = PromptBuilderImpl(project).apply {
      // attachedByUser is passed by name here and by position in the expected value; both set the
      // same field.
      context { files(listOf(Prompt.ContextFile(file, "fun main() {}", attachedByUser = true))) }
      userMessage { text("What does main do?", emptyList()) }
    }.build()
    assertEquals(
      listOf(
        Prompt.ContextMessage(emptyList(), listOf(Prompt.ContextFile(file, "fun main() {}", true))),
        Prompt.UserMessage(listOf(Prompt.TextChunk("What does main do?", emptyList()))),
      ),
      prompt.messages,
    )
    // No functions block was given, and the mode is asserted as AUTO.
    assertEquals(Prompt.FunctionCallingMode.AUTO, prompt.functionCallingMode)
  }

  @Test
  fun `addAll takes messages only, buildPrompt starts from the whole prompt`() {
    val function = Prompt.Function("read", "Reads a file", emptyList())
    val first = PromptBuilderImpl(project).apply {
      systemMessage { text("Be brief.", listOf(file)) }
      functions { functions(listOf(function)) }
    }.build()
    // addAll copies the messages of first but not its function list.
    val copied = PromptBuilderImpl(project).apply { addAll(first) }.build()
    assertEquals(first.messages, copied.messages)
    assertEquals(emptyList<Prompt.Function>(), copied.functions)

    // buildPrompt starts from the whole of first, keeping its functions, and appends the new model
    // message after its messages.
    val next = buildPrompt(project, first) { modelMessage { text("ok", emptyList()) } }
    assertEquals(first.messages + Prompt.ModelMessage(listOf(Prompt.TextChunk("ok", emptyList()))), next.messages)
    assertEquals(listOf(function), next.functions)
  }
}
