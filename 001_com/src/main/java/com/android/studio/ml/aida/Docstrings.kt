package com.android.studio.ml.aida

import com.android.studio.ml.SmlConversation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Shows an answer's text that is a bare doc comment as a code block. */
fun Flow<SmlConversation.ResponseChunk>.docstringToCodeBlock(): Flow<SmlConversation.ResponseChunk> = map {
  val text = it.text.trim()
  if (it is SmlConversation.TextChunk && !it.verified && text.startsWith("/**") && text.endsWith("*/")) SmlConversation.CodeChunk(text, it.metadata, null) else it
}
