package com.google.aiplugin.rag.lucene

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.nio.file.Path
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.store.FSDirectory

/**
 * Shares one [IndexWriter] per index directory among its users. A writer is closed, with its directory, when the last user
 * releases it.
 */
@Service
class LuceneIndexWriterManagerService {
  private class Shared(val writer: IndexWriter, var users: Int)

  private val writers = HashMap<Path, Shared>()

  /** The directory's shared writer; [config] opens it when no one holds it yet. */
  fun getIndexWriter(directory: Path, config: IndexWriterConfig): IndexWriter = synchronized(writers) {
    val shared = writers.getOrPut(directory) {
      val dir = FSDirectory.open(directory)
      val writer = try { IndexWriter(dir, config) } catch (e: Throwable) {
        try { dir.close() } catch (s: Throwable) { e.addSuppressed(s) }
        throw e
      }
      Shared(writer, 0)
    }
    shared.users++
    shared.writer
  }

  fun releaseIndexWriter(directory: Path, writer: IndexWriter) {
    synchronized(writers) {
      val shared = writers[directory]?.takeIf { it.writer === writer } ?: return
      if (--shared.users == 0) {
        writers.remove(directory)
        writer.close()
        writer.directory.close()
      }
    }
  }

  /** A reader of the directory's index from its shared writer, which sees uncommitted changes too; null when no writer is open. */
  fun getIndexReader(directory: Path): DirectoryReader? = synchronized(writers) { writers[directory]?.let { DirectoryReader.open(it.writer) } }

  companion object {
    fun getInstance(): LuceneIndexWriterManagerService = service()
  }
}
