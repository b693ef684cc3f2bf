package com.google.aiplugin.rag.internal

import com.intellij.openapi.util.registry.Registry

/** Which indexer builds the code index, by the name [modeName] that settings and metrics use. */
enum class IndexerMode(val modeName: String) {
  BM25("bm25"),
  EMBEDDING("embedding"),
  NONE("none"),
}

object IndexerModeProvider {
  /** The mode the registry names; an unknown name means no index. */
  fun getCurrentMode(): IndexerMode =
    Registry.stringValue("com.google.aiplugin.rag.indexer.mode").let { name -> IndexerMode.entries.firstOrNull { it.modeName == name } } ?: IndexerMode.NONE
}
