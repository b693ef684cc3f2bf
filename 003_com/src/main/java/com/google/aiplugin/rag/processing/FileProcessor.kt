package com.google.aiplugin.rag.processing

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.indexing.FileContent

/** Turns a file's content into the texts an index keeps for it. */
@Service
class FileProcessor {
  /** The file's whole text as one piece; a binary file has none. */
  fun getIndexableTexts(fileContent: FileContent): Sequence<CharSequence> =
    if (fileContent.fileType.isBinary) emptySequence() else sequenceOf(fileContent.contentAsText)

  companion object {
    fun getInstance(): FileProcessor = service()
  }
}
