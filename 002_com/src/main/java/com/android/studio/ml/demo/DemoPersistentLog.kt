/*
 * Keeps an application-wide log of demo chatbot prompts and answer chunks, stored as one JSON
 * object per line in a file in the user's home directory and mirrored in a list in memory. On
 * construction, loadFromCache reads the file, groups each chunk under the latest prompt before it,
 * and drops older conversations whose prompt repeats. It then rewrites the file and the list from
 * that result. logQuestion and logOneChunk each append one line to the file only, so the list
 * changes only when loadFromCache runs.
 */
package com.android.studio.ml.demo

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

@Service(Service.Level.APP)
class DemoPersistentLog {
    /**
     * One log line: a prompt line opens a conversation and chunk lines follow it, and keys missing
     * from a line stay null.
     */
    data class BotEntry(
        val prompt: String? = null,
        val chunk: String? = null,
        val language: String? = null,
        val delay: Long? = null,
        val verified: Boolean? = null
    )

    private val entries: MutableList<BotEntry> = mutableListOf()
    private val logger = Logger.getInstance(DemoPersistentLog::class.java)

    private val gson = GsonBuilder().disableHtmlEscaping().create()

    init {
        loadFromCache()
    }

    /**
     * Returns the live internal list, so callers share and can change the same list that
     * loadFromCache fills.
     */
    val events: MutableList<BotEntry>
        get() = entries

    fun loadFromCache() {
        // Clearing first keeps a repeated call from adding the same entries twice.
        entries.clear()

        logger.info("reading conversations from: $BOT_CACHE_PATH")
        var initialEntriesCount = 0
        var currentQuery: String? = null
        // Insertion order is kept, and a repeated prompt is removed and put back, so it moves to
        // the end: prompts A, B, A leave B, then A with only the second A's chunks.
        val cleanedEntries: MutableMap<String, MutableList<BotEntry>> = LinkedHashMap()
        try {

            // The 9000-line window is taken before parsing, so malformed lines still count toward
            // it.
            File(BOT_CACHE_PATH).useLines { lines: Sequence<String> ->
                // Only keep the most recent non-blank lines.
                lines
                    .filter(String::isNotBlank)
                    .toList()
                    .takeLast(MAX_EVENTS_TO_CACHE)
                    .mapNotNull { line ->
                        // Parse each JSON line, skipping malformed ones
                        try {
                            return@mapNotNull gson.fromJson(line, BotEntry::class.java) as BotEntry
                        } catch (e: JsonSyntaxException) {
                            logger.warn("Can't read demo model cache line: $line", e)
                        }
                        null
                    }.forEach { entry: BotEntry ->
                        val prompt = entry.prompt
                        if (prompt != null && prompt.isNotBlank()) {
                            // start of a new conversation
                            currentQuery = prompt
                            // This counts every prompt line, repeats included, for the log line
                            // comparing it with the number of conversations kept.
                            initialEntriesCount++
                            if (cleanedEntries.containsKey(prompt)) {
                                // Drop the older conversation with the same prompt
                                logger.debug("Dropping older entry for prompt '${prompt.take(100)}'")
                                cleanedEntries.remove(prompt)
                            }
                        }

                        // We have no active query, let's wait for one.
                        currentQuery ?: return@forEach

                        // Collect all entries for one query conversation
                        cleanedEntries.getOrPut(currentQuery!!) { mutableListOf() }.add(entry)
                    }
            }
        } catch (e: FileNotFoundException) {
            // With no file, the map stays empty and the write below creates an empty file.
            logger.info("File $BOT_CACHE_PATH does not exist, will be created")
        }

        logger.info("Loaded ${cleanedEntries.size} cached conversations (out of $initialEntriesCount).")
        // Append is false, so the file is truncated and fully rewritten on every load, even when
        // nothing was dropped.
        FileOutputStream(BOT_CACHE_PATH, false).use { cacheStream ->
            // Rewrite the cache file with the cleaned-up entries
            cleanedEntries.forEach { (_, entryList) ->
                entries.addAll(entryList)
                entryList.forEach { entry: BotEntry ->
                    val serializedData: String = gson.toJson(entry)
                    cacheStream.write(serializedData.toByteArray())
                    cacheStream.write("\n".toByteArray())
                }
            }
            cacheStream.flush()
        }
        logger.info("Cleaned up cache has been persisted to '$BOT_CACHE_PATH'")
    }

    fun logQuestion(question: String): Unit {
        val entry = BotEntry(question)
        val serializedData: String = gson.toJson(entry)
        writeEntryLine(serializedData)
    }

    fun logOneChunk(chunkText: String, language: String?, delay: Long, verified: Boolean?): Unit {
        val entry = BotEntry(chunk = chunkText, language = language, delay = delay, verified = verified)
        val serializedData: String = gson.toJson(entry)
        writeEntryLine(serializedData)
    }

    private fun writeEntryLine(serializedData: String) {
        // Append is true, and the file is opened and closed for each line, so every entry is on
        // disk once the call returns.
        FileOutputStream(BOT_CACHE_PATH, true).use { cacheStream: FileOutputStream ->
            cacheStream.write(serializedData.toByteArray())
            cacheStream.write("\n".toByteArray())
            cacheStream.flush()
        }
    }

    companion object {
        private val BOT_CACHE_PATH: String = System.getProperty("user.home") + "/.bot-cache.jsonl"
        private const val MAX_EVENTS_TO_CACHE = 9000

        /**
         * Looked up once, when the companion object is first initialized, so the application must
         * already exist by then.
         */
        val INSTANCE: DemoPersistentLog =
            ApplicationManager.getApplication().getService(DemoPersistentLog::class.java)
    }
}
