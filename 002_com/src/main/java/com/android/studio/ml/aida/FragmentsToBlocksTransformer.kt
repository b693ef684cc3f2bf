package com.android.studio.ml.aida

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.MimeType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/*
 * Drain a (possibly fine grained) stream of ResponseChunks and re-assemble them into
 * `markdown-friendly` content blocks.
 *
 * For example, given the input chunks:
 *   [TextChunk("<code>"), CodeChunk("val x"), CodeChunk(" = 1"), TextChunk("</code>")]
 *
 * Then the re-assembled output stream contains the "block" level:
 *   [TextChunk("<code>"), CodeChunk("val x = 1"), TextChunk("</code>")]
 *
 * The goal is for the reserved keywords (such as "<code>") to never be split.
 *
 * The stream will also break down large blocks of text into paragraphs for context aware rendering.
 * For example, the input chunks:
 *   [TextChunk("paragraph1\n"), TextChunk("\nparagraph2"), TextChunk("\n"), TextChunk("\nparagraph3"), TextChunk("\n")]
 *
 * Then the re-assembled output stream contains the "block" level:
 *   [TextChunk("paragraph1"), TextChunk("paragraph2"), TextChunk("paragraph3\n")]
 */
private const val MARKDOWN_PARAGRAPH_DELIMITER = "\n\n"

fun Flow<SmlConversation.ResponseChunk>.bufferedSegments(): Flow<SmlConversation.ResponseChunk> = flow {
    var textBuffer = ""
    var codeBuffer = ""
    // Always the latest chunk's metadata, so a flushed block carries the metadata of the chunk
    // that triggered the flush.
    var metadata = SmlMetadata.NONE
    var codeLanguage: MimeType? = null

    collect {
        metadata = it.metadata

        if (it is SmlConversation.TextChunk && it.verified) {
            // Verified text skips buffering and flushes nothing, so it can be emitted ahead of
            // text or code still held.
            emit(it).also { return@collect }
        }

        if (it is SmlConversation.CodeChunk) {
            if (textBuffer.isNotEmpty()) {
                // remove empty / blank paragraphs
                textBuffer.split(MARKDOWN_PARAGRAPH_DELIMITER).filter { it.isNotBlank() }
                    .map { SmlConversation.TextChunk(it, metadata) }.forEach { emit(it) }
                textBuffer = ""
            }
            // A change of language closes the current code block.
            if (codeBuffer.isNotEmpty() && codeLanguage != it.language) {
                emit(SmlConversation.CodeChunk(codeBuffer, metadata, codeLanguage))
                codeBuffer = ""
                codeLanguage = null
            }
            codeBuffer += it.text
            codeLanguage = it.language

        } else if (it is SmlConversation.TextChunk) {
            if (codeBuffer.isNotEmpty()) {
                emit(SmlConversation.CodeChunk(codeBuffer, metadata, codeLanguage))
                codeBuffer = ""
                codeLanguage = null
            }

            // Prepending the buffer catches a delimiter split across chunks: "a\n" then "\nb"
            // gives ["a", "b"]. "a" is emitted and "b" stays buffered.
            val parts = (textBuffer + it.text).split(MARKDOWN_PARAGRAPH_DELIMITER)
            // We "emit" everything but the last block, that becomes the new default buffer.
            parts.dropLast(1).filter { it.isNotBlank() }
                .map { SmlConversation.TextChunk(it, metadata) }.forEach { emit(it) }
            // The tail may still grow. It is empty when the text ended on a delimiter.
            textBuffer = parts.last()

        } else {
            emit(it)
        }

    }

    // Each kind flushes the other, so at most one buffer is non-empty here.
    if (textBuffer.isNotBlank()) {
        emit(SmlConversation.TextChunk(textBuffer, metadata))
    }

    if (codeBuffer.isNotBlank()) {
        emit(SmlConversation.CodeChunk(codeBuffer, metadata, codeLanguage))
    }
}
