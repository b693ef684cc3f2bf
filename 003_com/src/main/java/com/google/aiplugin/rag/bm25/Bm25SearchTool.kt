/*
 * Exposes a code-search tool that an agent calls with a list of terms and that answers with
 * matching file paths as JSON. The handler first checks that the active indexer is the BM25 one;
 * otherwise it logs a metric and returns an error. Inside a read action it builds an OR query over
 * the path and contents fields, runs a BM25-scored Lucene search, maps each hit to a file id and
 * reranks those ids through RagReranker before serializing the paths. The index reader comes
 * either from a shared manager service or from opening the index directory directly, depending on
 * a flag.
 */
package com.google.aiplugin.rag.bm25

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.RagEvent
import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.rag.internal.IndexerMode
import com.google.aiplugin.rag.internal.RagIndexer
import com.google.aiplugin.rag.internal.RagReranker
import com.google.aiplugin.rag.internal.RagSearchToolResult
import com.google.aiplugin.rag.lucene.LuceneIndexWriterManagerService
import com.google.gson.Gson
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import kotlinx.serialization.Serializable
import org.apache.lucene.analysis.Analyzer
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.queryparser.classic.QueryParser
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.Query
import org.apache.lucene.search.similarities.BM25Similarity
import org.apache.lucene.store.FSDirectory
import java.nio.file.Path

/** Tool to search the codebase indexed by lucene bm25 indexer. */
@ToolDescription(
  summary = "Searches an index of the user's code base",
  description =
    "The index is created by Lucene, and contains a field for the file name and one for its" +
      " contents.",
  instructions =
    "Use this tool when answering the user's query requires first searching through the codebase\n" +
      "in natural language. When using this tool, if there are not enough results, consider widening the\n" +
      "search terms and search again. Once relevant files are found, use read_file tool to read those files\n" +
      "as appropriate.",
  examples = [],
)
@ToolResult(description = "Returns up to 50 file paths that match the given query.")
class Bm25SearchTool : Tool<Bm25SearchTool.Args> {
  @Serializable
  data class Args(
    @ToolArgument(
      description = "List of string terms that should be present in the file content."
    ) val terms: List<String>,
  )

  override val name = "code_search"

  override fun getRunningDisplayText(args: Args) = "Searching the codebase"

  override fun getCompletedDisplayText(args: Args) = "Searched the codebase"

  override val icon = BasicToolIcon.SEARCH

  override fun createHandler(context: ToolContext, args: Args): Handler {
    return Handler(context, args)
  }

  /**
   * Returning null means a stored response is never turned back into a live handler.
   */
  override fun restoreHandler(project: Project, args: Args, response: Response): ToolHandler? = null

  open class Handler(override val context: ToolContext, override val args: Args) : ToolHandler, RagReranker {
    override val logger = Logger.getInstance(Handler::class.java)

    override suspend fun handle(): Response {
      // bm25Search repeats this check and returns an empty list, but only this early exit reports
      // the error and the metric.
      if (RagIndexer.getInstance() !is Bm25Indexer) {
        logger.warn("Bm25 Indexer is not active")
        MetricsReporter.getInstance()
          .logRagEvent(
            RagEvent.RagToolMetrics(
              "IndexerInactive(${IndexerMode.BM25.modeName})",
            )
          )
        return Response(error = "code search is disabled")
      }
      return readAction {
        val query = buildSearchQuery(args.terms)
        val docIds = bm25Search(query, logger)
        // Checking cancellation after the search and again after reranking stops the read action
        // before it does more work for an abandoned call.
        Cancellation.ensureActive()
        // Reranking is suspending, so it is run blocking inside the read action.
        @Suppress("RAW_RUN_BLOCKING")
        val files = runBlockingCancellable { rerankInVirtualFileId(docIds, context.project) }
        Cancellation.ensureActive()
        // Only each file's path is kept from the reranked results, and Gson serializes it into the
        // status string.
        val ragSearchToolResult = RagSearchToolResult(files.map { it.path })
        Response(status = Gson().toJson(ragSearchToolResult))
      }
    }
  }

  companion object {
    /**
     * Builds a query from user provided terms, search in both file contents and file path. Connects
     * the terms with OR and escapes each, and then parse the OR query with specified analyzer.
     */
    private fun buildSearchQuery(terms: List<String>, analyzer: Analyzer = CodeAnalyzer()): Query {
      val boolQueryBuilder = BooleanQuery.Builder()

      // Blank terms are dropped; if none remain, the BooleanQuery has no clauses and matches no
      // documents, so the search returns nothing.
      val nonBlankTerms = terms.filter { it.isNotBlank() }
      if (nonBlankTerms.isEmpty()) return boolQueryBuilder.build()
      // Each term is escaped so that query syntax in it is taken literally, e.g. ["foo", " ",
      // "a+b"] becomes "foo OR a\+b".
      val escapedOrQuery = nonBlankTerms.joinToString(" OR ") { QueryParser.escape(it) }

      // The same OR string is parsed once per field with the given analyzer.
      val queryPath = QueryParser("vfile.path", analyzer).parse(escapedOrQuery)
      boolQueryBuilder.add(queryPath, BooleanClause.Occur.SHOULD)

      val queryContents = QueryParser("vfile.contents", analyzer).parse(escapedOrQuery)
      // Both clauses are SHOULD, so a document matching in either field is a hit, and a match in
      // both adds to its score.
      boolQueryBuilder.add(queryContents, BooleanClause.Occur.SHOULD)
      return boolQueryBuilder.build()
    }

    fun bm25Search(query: Query, logger: Logger? = null): List<Int> {
      val indexer = RagIndexer.getInstance()
      if (indexer !is Bm25Indexer) return emptyList()
      try {
        return withIndex(indexer.indexDirectory) { index ->
            if (index == null) {
              emptyList()
            } else {
              // The index may be null when no reader is available, in which case an empty list is
              // returned.
              logger?.debug("Searching index version ${index.version}, #docs ${index.numDocs()}")
              val searcher = IndexSearcher(index).also { it.similarity = BM25Similarity() }
              val maxHits = 200
              // Lucene returns the hits best score first, so the file ids handed to the reranker
              // keep that order.
              val hits = searcher.search(query, maxHits).scoreDocs
              // The with block brings Bm25IndexerImpl's getFileIdForDoc extension into scope for
              // the searcher.
              hits.map { hit -> with(Bm25IndexerImpl) { searcher.getFileIdForDoc(hit.doc) } }
            }
          }
      } catch (e: Exception) {
        // Any failure while opening or searching the index is logged and yields no results rather
        // than an error response.
        logger?.warn("Error opening lucene index", e)
        return emptyList()
      }
    }

    /**
     * In both branches the reader is closed by use once f returns; in the direct branch the
     * FSDirectory is closed after it as well.
     */
    private inline fun <T> withIndex(indexPath: Path, f: (DirectoryReader?) -> T): T {
      return if (StudioBotFlags.getInstance().useLucindexForRag()) {
        LuceneIndexWriterManagerService.getInstance().getIndexReader(indexPath).use { f(it) }
      } else {
        FSDirectory.open(indexPath).use { indexDir ->
          DirectoryReader.open(indexDir).use { f(it) }
        }
      }
    }
  }
}
