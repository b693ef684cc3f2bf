package com.google.aiplugin.rag.bm25

import org.apache.lucene.analysis.Analyzer
import org.apache.lucene.analysis.LowerCaseFilter
import org.apache.lucene.analysis.core.FlattenGraphFilter
import org.apache.lucene.analysis.miscellaneous.WordDelimiterGraphFilter
import org.apache.lucene.analysis.util.CharTokenizer

/**
 * Splits code into identifiers and numbers, then each identifier at case changes, underscores and digits, keeping the whole
 * one too, all lower-cased: `getUserName` is found by `getusername`, `user` or `name`.
 */
class CodeAnalyzer : Analyzer() {
  override fun createComponents(fieldName: String): TokenStreamComponents {
    val source = CharTokenizer.fromTokenCharPredicate { Character.isLetterOrDigit(it) || it == '_'.code }
    val parts = WordDelimiterGraphFilter(source, WordDelimiterGraphFilter.GENERATE_WORD_PARTS or
      WordDelimiterGraphFilter.GENERATE_NUMBER_PARTS or WordDelimiterGraphFilter.SPLIT_ON_CASE_CHANGE or
      WordDelimiterGraphFilter.SPLIT_ON_NUMERICS or WordDelimiterGraphFilter.PRESERVE_ORIGINAL, null)
    return TokenStreamComponents(source, LowerCaseFilter(FlattenGraphFilter(parts)))
  }
}
