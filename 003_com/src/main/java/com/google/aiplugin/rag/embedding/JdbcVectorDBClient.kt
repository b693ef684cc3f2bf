/*
 * Stores embeddings keyed by file id in one table over JDBC, with subclasses binding each
 * EmbeddingData into the upsert. Removal is soft: unindex stamps unindexed_time, so count and
 * contains ignore the row while tryRecover can clear the stamp. clearUnindexed and the periodic
 * cleanup then delete the stamped rows. Every query goes through connect, which opens one cached
 * connection lazily, holds a lock while it is used, and turns any exception into a logged null.
 * Callers map that null to false or 0.
 */
package com.google.aiplugin.rag.embedding

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Timestamp
import java.time.Instant
import java.util.Properties
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

abstract class JdbcVectorDBClient(protected val embeddingDbUrl: String) : LocalVectorDBClient,
                                                                          Disposable {

    open val logger: Logger = Logger.getInstance(JdbcVectorDBClient::class.java)

    /**
     * Guards dbConnection, and every database call runs inside this lock, so one thread at a time
     * uses the cached connection.
     */
    private val connectionLock = Any()
    private var dbConnection: Connection? = null

    override fun addOrUpdate(embeddings: List<EmbeddingData>) {
        // executeBatch runs only what addEmbeddingData put in the batch; on a file_id conflict
        // only embedding is replaced, so unindexed_time keeps its value.
        prepareStatement(ADD_OR_UPDATE_STATEMENT) { _, statement ->
            for (embeddingData in embeddings) {
                statement.addEmbeddingData(embeddingData)
            }
            statement.executeBatch()
        }
    }

    abstract fun PreparedStatement.addEmbeddingData(embeddingData: EmbeddingData)

    override fun contains(fileId: Int): Boolean {
        return prepareStatement(CONTAINS_STATEMENT) { _, statement ->
            statement.setInt(1, fileId)
            val result = statement.executeQuery()

            // The result is true only when exactly one live row with this id comes back; no row,
            // another id or a second row give false, and a database error gives false via the
            // elvis.
            if (result.next()) {
                if (result.getInt("file_id") != fileId) {
                    false
                } else {
                    // asserting that only one row is returned as expected
                    !result.next()
                }
            } else {
                false
            }
        } ?: false
    }

    override fun unindex(fileId: Int) {
        prepareStatement(UNINDEXED_STATEMENT) { _, statement ->
            statement.setTimestamp(1, Timestamp.from(Instant.now()))
            statement.setInt(2, fileId)
            statement.executeUpdate()
        }
    }

    override fun tryRecover(fileId: Int): Boolean {
        return prepareStatement(REVERSE_UNINDEX_STATEMENT) { _, statement ->
            statement.setInt(1, fileId)
            // An update count of 0 means no unindexed row had this id; any count other than 0 or 1
            // returns false without a log.
            when (statement.executeUpdate()) {
                0 -> {
                    logger.info("File id ${fileId} was not unindexed")
                    false
                }
                1 -> {
                    logger.info("Reversed unindexing file id ${fileId}")
                    true
                }
                else -> {
                    false
                }
            }
        } ?: false
    }

    override fun clearUnindexed() {
        createStatement(CLEAR_UNINDEXED_STMT)
    }

    override fun performPeriodicCleanup() {
        // SQLite's datetime('now', '-1 hour') makes this delete rows unindexed more than an hour
        // ago; rows with a NULL unindexed_time never match.
        val sql = "DELETE FROM $TABLE_NAME WHERE unindexed_time < datetime('now', '-1 hour');"
        createStatement(sql)
    }

    override val cleanupInterval: Duration
        get() = 30.minutes

    override fun clearAll() {
        createStatement(CLEAR_STATEMENT)
    }

    override fun dispose() {
        // This runs before the connection is closed because connect would otherwise reopen a new
        // one just for it.
        clearUnindexed()
        synchronized(connectionLock) {
            dbConnection?.close()
            dbConnection = null
        }
    }

    override fun count() : Int {
        return createStatement(COUNT_STATEMENT) { _, resultSet ->
            if (resultSet.next()) {
                resultSet.getInt(1)
            } else {
                0
            }
        } ?: 0
    }

    protected fun <R : Any?> connect(run: (Connection) -> R): R? {
        return try {
            synchronized(connectionLock) {
                // A closed cached connection is replaced by a new one from DriverManager, which is
                // then cached for later calls.
                val connection = dbConnection
                    ?.let { if (it.isClosed) null else it } // if closed reopen it
                    ?: DriverManager.getConnection(embeddingDbUrl, getConnectionProperties())
                        .also { dbConnection = it }
                run(connection)
            }
        } catch (e: Exception) {
            logger.warn("Local vector search database access has an exception", e)
            null
        }
    }

    open fun getConnectionProperties() = Properties()

    /**
     * Returns execute's flag, which is true when the first result is a result set, or null on
     * failure.
     */
    protected fun createStatement(sql: String): Boolean? {
        return connect { conn ->
            conn.createStatement()
                .use { stmt ->
                    stmt.execute(sql)
                }
        }
    }

    protected fun <R : Any?> createStatement(sql: String, run: (Connection, ResultSet) -> R): R? {
        return connect { conn ->
            conn.createStatement()
                .use { stmt ->
                    val resultSet: ResultSet = stmt.executeQuery(sql)
                    run(conn, resultSet)
                }
        }
    }

    protected fun <R : Any?> prepareStatement(sql: String, run: (Connection, PreparedStatement) -> R): R? {
        return connect { conn ->
            conn.prepareStatement(sql)
                .use { stmt ->
                    run(conn, stmt)
                }
        }
    }

}

private const val PRIMARY_KEY_COLUMN = "file_id"

private const val TABLE_NAME = "gemini_embeddings"
private const val COUNT_STATEMENT = """
  SELECT COUNT(*) FROM $TABLE_NAME
  WHERE unindexed_time IS NULL;
"""
private const val CONTAINS_STATEMENT = """
SELECT $PRIMARY_KEY_COLUMN FROM $TABLE_NAME
WHERE file_id = ? AND unindexed_time IS NULL;
"""
private const val ADD_OR_UPDATE_STATEMENT = """
INSERT INTO $TABLE_NAME (file_id, embedding)
VALUES (?, ?)
ON CONFLICT($PRIMARY_KEY_COLUMN)
DO UPDATE SET
embedding = excluded.embedding;
"""

/**
 * Removes every row, whether it is unindexed or not.
 */
private const val CLEAR_STATEMENT = "DELETE FROM $TABLE_NAME"

private const val UNINDEXED_STATEMENT = """
UPDATE $TABLE_NAME
SET unindexed_time = ?
WHERE file_id = ? AND unindexed_time IS NULL;
"""

private const val REVERSE_UNINDEX_STATEMENT = """
UPDATE $TABLE_NAME
SET unindexed_time = NULL
WHERE file_id = ? AND unindexed_time IS NOT NULL;
"""

private const val CLEAR_UNINDEXED_STMT = """
  DELETE FROM $TABLE_NAME
  WHERE unindexed_time is NOT NULL;
"""
