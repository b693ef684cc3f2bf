/*
 * Round-trips BotHistoryEntry through protobuf length-delimited encoding. A prompt entry with a
 * markdown flag and one inline reference is written, then an END_OF_MESSAGE entry is written to
 * the same stream, and both are read back in order.
 */
package com.android.studio.ml.proto

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BotHistoryEntryTest {
  @Test
  fun `an entry written delimited reads back with its kind, text and prompt metadata`() {
    val reference = BotHistoryEntry.PromptMetadata.InlineReference.newBuilder().setStartIndex(2).setEndIndex(7)
    val entry = BotHistoryEntry.newBuilder()
      .setKind(BotHistoryEntry.EntryKind.PROMPT)
      .setText("explain @Main.kt")
      .setPromptMetadata(BotHistoryEntry.PromptMetadata.newBuilder().setIsMarkdown(true).addInlineReferences(reference))
      .build()
    val out = ByteArrayOutputStream()
    entry.writeDelimitedTo(out)
    BotHistoryEntry.newBuilder().setKind(BotHistoryEntry.EntryKind.END_OF_MESSAGE).build().writeDelimitedTo(out)
    val input = ByteArrayInputStream(out.toByteArray())
    // Reads one length-prefixed message and leaves the stream at the start of the next.
    val read = BotHistoryEntry.parseDelimitedFrom(input)
    assertEquals(entry, read)
    assertEquals("explain @Main.kt", read.text)
    assertEquals(7, read.promptMetadata.getInlineReferences(0).endIndex)
    // The second read returns the end marker written after the entry.
    assertEquals(BotHistoryEntry.EntryKind.END_OF_MESSAGE, BotHistoryEntry.parseDelimitedFrom(input).kind)
  }
}
