/*
 * Builds a single-entry file index: each indexed file's whole content is decoded to a string, and
 * the rule list from ExcludeFileParser.parseExcludeRules becomes that file's one value under
 * AI_EXCLUDE_INDEX_NAME.
 */
package com.android.studio.ml.aiexclude

import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID
import com.intellij.util.indexing.SingleEntryFileBasedIndexExtension
import com.intellij.util.indexing.SingleEntryIndexer

val AI_EXCLUDE_INDEX_NAME: ID<Int, List<String>> = ID.create("AiExcludeIndex")

/** Indexes each `.aiexclude` file to its raw rules, as parsed by [ExcludeFileParser.parseExcludeRules]. */
class AiExcludeIndex : SingleEntryFileBasedIndexExtension<List<String>>() {
    override fun getName() = AI_EXCLUDE_INDEX_NAME

    override fun getIndexer() =
        object : SingleEntryIndexer<List<String>>(false) {
            // decodeToString reads UTF-8 and turns malformed bytes into replacement characters
            // instead of throwing.
            override fun computeValue(inputData: FileContent) =
                ExcludeFileParser.parseExcludeRules(inputData.content.decodeToString())
        }
}
