/*
 * Turns file ids or virtual files into a filtered list capped at topK entries. rerank converts
 * each id with the caller's converter, then passes the survivors to rerankWithoutConverter. There
 * each ranker gets the previous ranker's output, and the result is cut to topK. The virtual-file
 * entry points default to a chain of validity, sharing and resource-canonicalization rankers.
 */
package com.google.aiplugin.rag.internal

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager

/**
 * A utility class for reranking retrieved results.
 */
interface RagReranker {
  /**
   * Implementers supply the logger; conversion and ranker failures caught here are logged rather
   * than rethrown.
   */
  val logger: Logger

  suspend fun <T> rerank(fileIds: List<Int>,
                         converter: (Int) -> T?,
                         rankers: List<suspend (List<T>) -> List<T>>,
                         topK: Int = 50): List<T> {
    logger.debug("Found ${fileIds.size} files overall")
    // mapNotNull keeps input order and drops ids whose converter returns null or throws, so one
    // bad id never aborts the batch.
    val converted = fileIds.mapNotNull { docId ->
      try {
        converter(docId)
      }
      catch (e: Exception) {
        logger.warn("Error converting fileId $docId", e)
        null
      }
    }
    return rerankWithoutConverter(converted, rankers, topK)
  }

  private suspend fun <T> rerankWithoutConverter(convertedFiles: List<T>,
                                                 rankers: List<suspend (List<T>) -> List<T>>,
                                                 topK: Int): List<T> {
    logger.debug("Converted ${convertedFiles.size} files")

    // Apply the reranking to the converted files
    var result = convertedFiles
    for (ranker in rankers) {
      // Once a ranker empties the list, the remaining rankers are not called.
      if (result.isEmpty()) {
        logger.debug("No result to apply rankers")
        return result.take(topK)
      }
      logger.debug("Applied ${ranker.javaClass.simpleName} to ${result.size} files")
      // A throwing ranker is skipped, and the list from before it goes on to the next ranker.
      try {
        result = ranker(result)
      }
      catch (e: Exception) {
        logger.warn("Error applying ranker ${ranker.javaClass.simpleName}", e)
      }
    }

    // Truncation happens only after all rankers run, so every ranker sees the whole list; with 80
    // survivors and topK 50, the first 50 are returned.
    return result.take(topK)
  }

  suspend fun rerankInVirtualFileId(fileIds: List<Int>,
                                    project: Project,
                                    rankers: List<suspend (List<VirtualFile>) -> List<VirtualFile>> = listOf(
                                      checkValidRanker(project),
                                      checkSharableRanker(project),
                                      canonicalizeResourcesRanker(),
                                    ),
                                    topK: Int = 50): List<VirtualFile> {
    val virtualFileManager = VirtualFileManager.getInstance()
    return rerank(fileIds, { fileId ->
      try {
        virtualFileManager.findFileById(fileId)
      }
      catch (e: Exception) {
        logger.warn("Error loading file with id $fileId: ${e.message}")
        // An id that throws while loading is passed to unindexFileIfNecessary before being
        // dropped.
        unindexFileIfNecessary(fileId)
        null
      }
    }, rankers, topK)
  }

  suspend fun rerankInVirtualFiles(files: List<VirtualFile>,
                                   project: Project,
                                   rankers: List<suspend (List<VirtualFile>) -> List<VirtualFile>> = listOf(
                                     checkValidRanker(project),
                                     checkSharableRanker(project),
                                     canonicalizeResourcesRanker(),
                                   ),
                                   topK: Int = 50): List<VirtualFile> = rerankWithoutConverter(files, rankers, topK)
}
