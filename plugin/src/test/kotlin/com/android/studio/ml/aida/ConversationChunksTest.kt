/*
 * Checks the steps that turn model output into conversation chunks. ConversationPostProcessor maps
 * each DoConversationResponse to a chunk or to null, and it gathers cited URLs across calls.
 * bufferedSegments regroups a streamed chunk flow into whole paragraphs and code blocks, and
 * chunkMarkdown splits markdown text at code fences. The first test's processor keeps state
 * between toChunk calls, so its assertions must stay in this order for citations() to see both
 * URLs.
 */
package com.android.studio.ml.aida

import com.android.studio.ml.SmlConversation.BlockedCodeChunk
import com.android.studio.ml.SmlConversation.CitationsChunk
import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.SmlConversation.TextChunk
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.chunkMarkdown
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.MimeType
import com.google.labs.aida.proto.AIDAInferenceLanguage
import com.google.labs.aida.proto.DoConversationResponse
import com.google.labs.aida.proto.RecitationAction
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ConversationChunksTest {
  /**
   * Runs the block on a fresh builder, so each case sets only the fields it needs.
   */
  private fun response(build: DoConversationResponse.Builder.() -> Unit) = DoConversationResponse.newBuilder().apply(build).build()

  private fun DoConversationResponse.Builder.attribution(action: RecitationAction, vararg uris: String) {
    // Sets trace id 7, which the expected SmlMetadata(7) must match, then the recitation action
    // and one citation per URI. With no URIs the attribution holds only the action.
    metadataBuilder.setTraceId(7).attributionMetadataBuilder.setAttributionAction(action).apply { uris.forEach { addCitationsBuilder().uri = it } }
  }

  @Test
  fun `responses become chunks, recitations blocked, cited urls gathered once, verified answers replace or skip`() {
    val processor = ConversationPostProcessor()
    val meta = SmlMetadata(7)
    val code = response { attribution(RecitationAction.CITE, "https://a", " "); codeChunkBuilder.setCode("a()\r\nb()").inferenceLanguage = AIDAInferenceLanguage.JAVA }
    assertEquals(CodeChunk("a()\nb()", meta, MimeType.JAVA), processor.toChunk(code))
    // A BLOCK action yields a BlockedCodeChunk even though the response carries text, not code.
    assertEquals(BlockedCodeChunk(meta), processor.toChunk(response { attribution(RecitationAction.BLOCK); textChunkBuilder.text = "recited" }))
    // This response sets no trace id, yet its chunk carries SmlMetadata(7), so the processor keeps
    // the id it saw earlier. The [REPLACE] tag and the space after it are stripped, and the chunk
    // is marked verified.
    assertEquals(TextChunk("Use sortedBy.", meta, verified = true), processor.toChunk(response { customResponseBuilder.text = "[REPLACE] Use sortedBy." }))
    // Plain text with no attribution metadata yields no chunk, unlike the cited text below.
    assertNull(processor.toChunk(response { textChunkBuilder.text = "hidden" }))
    assertNull(processor.toChunk(response { customResponseBuilder.text = "[SKIP] not shown" }))
    assertEquals(TextChunk("shown", meta), processor.toChunk(response { attribution(RecitationAction.CITE, "https://b"); textChunkBuilder.text = "shown" }))
    // Every URL cited so far comes back once each, in arrival order; the BLOCK response added
    // none.
    assertEquals(CitationsChunk(listOf(Citation.Web("https://a"), Citation.Web("https://b")), meta), processor.citations())
  }

  @Test
  fun `streamed chunks regroup into paragraphs and whole code blocks, a new language closing a block`() = runBlocking {
    val m = SmlMetadata.NONE
    val chunks = flowOf(
      TextChunk("Intro\n"), TextChunk("\nSteps"), CodeChunk("val x", m, MimeType.KOTLIN), CodeChunk(" = 1", m, MimeType.KOTLIN),
      CodeChunk("print(x)", m, MimeType.PYTHON), TextChunk("Done"), TextChunk("Checked", verified = true),
    )
    // The two text pieces split at the blank line into "Intro" and "Steps", with newlines trimmed.
    // The two Kotlin pieces join into one block, and the Python piece starts a new block. The
    // verified "Checked" comes out ahead of the unverified "Done" that preceded it.
    assertEquals(
      listOf(TextChunk("Intro"), TextChunk("Steps"), CodeChunk("val x = 1", m, MimeType.KOTLIN), CodeChunk("print(x)", m, MimeType.PYTHON), TextChunk("Checked", verified = true), TextChunk("Done")),
      chunks.bufferedSegments().toList(),
    )
  }

  @Test
  fun `inside a code block a fence with a language is code, and only a bare fence closes the block`() = runBlocking {
    // The ```markdown fence opens a block, so the ```kotlin line stays inside it as code, and the
    // bare ``` after the code closes it.
    val answer = flowOf(Content.TextContent("Write:\n```markdown\n```kotlin\nval a = 1\n```\nDone."))
    assertEquals(listOf("Write:\n", "```markdown\n```kotlin\nval a = 1\n```\n", "Done."), answer.chunkMarkdown().toList().map { (it as Content.TextContent).text })
  }
}
