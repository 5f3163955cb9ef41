package io.garrivo.analytics.collector

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The [EventQueue] plus durable meta storage, backed by a single SQLite
 * database.
 *
 * One file holds two tables:
 *  - `events` — the send queue: one row per serialized event body with the
 *    metadata needed for eviction and filtering (context, byte size,
 *    priority, creation time).
 *  - `meta` — a key/value store for the persistent tracker state (`global_properties`,
 *    `install_ts`, counters).
 *
 * Eviction drops the oldest non-priority events first.
 */
class SqliteEventStore(
    context: Context,
    databaseName: String = DATABASE_NAME,
    private val maxEvents: Int = 10_000,
    private val maxBytes: Long = 5L * 1024 * 1024,
) : EventQueue {

    companion object {
        const val DATABASE_NAME = "garrivo_collector.db"

        // meta keys shared with the tracker
        const val KEY_GLOBAL_PROPERTIES = "global_properties"
        const val KEY_USER_ID = "user_id"
        const val KEY_INSTALL_TS = "install_ts"
        const val KEY_SESSION_INDEX = "session_index"
        const val KEY_EVENT_INDEX = "event_index"
        const val KEY_GENERATED_USER_ID = "generated_user_id"

        private const val DATABASE_VERSION = 1
        /**
         * The column order here must match the indexes used in readEvent().
         */
        private const val COLUMNS = "id, event_id, context, body, size, priority, created_at"
    }

    private val helper =
        object : SQLiteOpenHelper(context, databaseName, null, DATABASE_VERSION) {
            override fun onConfigure(db: SQLiteDatabase) {
                db.enableWriteAheadLogging()
            }

            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE events (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        event_id TEXT NOT NULL,
                        context TEXT NOT NULL,
                        body TEXT NOT NULL,
                        size INTEGER NOT NULL,
                        priority INTEGER NOT NULL,
                        created_at INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )
                db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                // no schema changes yet
            }
        }

    // Guarded by `this`; -1 until first loaded, then kept in sync on every
    // mutation.
    private var count = -1
    private var bytes = -1L

    private val db: SQLiteDatabase get() = helper.writableDatabase

    /**
     * Serializes [body] — which receives the next `event_index` counter so the
     * insert and the counter advance share one transaction — and appends the
     * row, returning it with its full metadata.
     */
    @Synchronized
    fun enqueue(
        eventId: String,
        context: String,
        priority: Boolean,
        createdAtMs: Long,
        body: (eventIndex: Long) -> String,
    ): QueuedEvent {
        // Totals must be loaded before the `+=` below, otherwise they would be added onto the -1
        // sentinel.
        loadTotals()
        val insertedId: Long
        val serialized: String
        db.beginTransaction()
        try {
            // The counter advances inside the same transaction, so if body() or the insert throws,
            // the rollback also undoes the increment.
            val eventIndex = nextCounter(KEY_EVENT_INDEX)
            serialized = body(eventIndex)
            // Size is the UTF-8 byte length, not the character count; for example "é" counts as 2.
            val size = serialized.toByteArray(Charsets.UTF_8).size
            insertedId =
                db.insertOrThrow(
                    "events",
                    null,
                    ContentValues().apply {
                        put("event_id", eventId)
                        put("context", context)
                        put("body", serialized)
                        put("size", size)
                        put("priority", if (priority) 1 else 0)
                        put("created_at", createdAtMs)
                    },
                )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        val size = serialized.toByteArray(Charsets.UTF_8).size
        count += 1
        bytes += size
        // Eviction runs only after commit, so the new row always lands first and may itself be
        // trimmed later if it is non-priority.
        if (count > maxEvents || bytes > maxBytes) trim()
        return QueuedEvent(insertedId, eventId, context, serialized, size, priority, createdAtMs)
    }

    @Synchronized
    override fun nextBatch(maxEvents: Int, maxBytes: Int): List<QueuedEvent> {
        val out = mutableListOf<QueuedEvent>()
        // LIMIT enforces only the row cap; context and byte caps are checked while iterating in id
        // order.
        db.rawQuery(
            "SELECT $COLUMNS FROM events ORDER BY id LIMIT ?",
            arrayOf(maxEvents.toString()),
        ).use { cursor ->
            var totalBytes = 0
            while (cursor.moveToNext()) {
                val event = cursor.readEvent()
                // The first row is always taken, even if it alone exceeds maxBytes, so a non-empty
                // queue never yields an empty batch.
                if (out.isNotEmpty()) {
                    // A batch groups events of ONE context only, and stays
                    // under the byte cap.
                    if (event.context != out[0].context) break
                    // Example: maxBytes 1000, totalBytes 900, next event 200, so the batch stops
                    // at the 900 bytes already collected.
                    if (totalBytes + event.sizeBytes > maxBytes) break
                }
                out += event
                totalBytes += event.sizeBytes
            }
        }
        return out
    }

    @Synchronized
    override fun find(rowId: Long): QueuedEvent? =
        db.rawQuery("SELECT $COLUMNS FROM events WHERE id = ?", arrayOf(rowId.toString())).use {
            if (it.moveToFirst()) it.readEvent() else null
        }

    @Synchronized
    override fun remove(rowIds: Collection<Long>) {
        if (rowIds.isEmpty()) return
        db.beginTransaction()
        try {
            // Chunks of 500 keep each statement's bound parameters under SQLite's host-parameter
            // limit.
            for (chunk in rowIds.chunked(500)) {
                val placeholders = chunk.joinToString(",") { "?" }
                db.execSQL(
                    "DELETE FROM events WHERE id IN ($placeholders)",
                    chunk.map { it.toString() }.toTypedArray(),
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Totals are re-read rather than decremented, because some ids may not exist or may
        // repeat.
        reloadTotals()
    }

    /**
     * Deletes every queued event created before [cutoffMs] and returns the
     * number of removed rows.
     */
    @Synchronized
    override fun removeOlderThan(cutoffMs: Long): Int {
        val deleted = db.delete("events", "created_at < ?", arrayOf(cutoffMs.toString()))
        if (deleted > 0) reloadTotals()
        return deleted
    }

    @Synchronized
    override fun size(): Int {
        loadTotals()
        return count
    }

    @Synchronized
    fun sizeBytes(): Long {
        loadTotals()
        return bytes
    }

    @Synchronized
    fun getMeta(key: String): String? =
        db.rawQuery("SELECT value FROM meta WHERE key = ?", arrayOf(key)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    @Synchronized
    fun setMeta(key: String, value: String?) {
        // A null value removes the key; getMeta then returns null for it.
        if (value == null) {
            db.delete("meta", "key = ?", arrayOf(key))
        } else {
            // CONFLICT_REPLACE on the primary key makes this an upsert.
            db.insertWithOnConflict(
                "meta",
                null,
                ContentValues().apply {
                    put("key", key)
                    put("value", value)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
    }

    @Synchronized
    fun getOrPutMeta(key: String, initial: () -> String): String {
        // Runs under this instance's monitor, so initial() is called at most once per absent key
        // across callers of this object.
        val existing = getMeta(key)
        if (existing != null) return existing
        val value = initial()
        setMeta(key, value)
        return value
    }

    /** Reads, increments and stores a numeric counter atomically; returns the new value. */
    @Synchronized
    fun incrementCounter(key: String): Long {
        db.beginTransaction()
        try {
            val next = nextCounter(key)
            db.setTransactionSuccessful()
            return next
        } finally {
            db.endTransaction()
        }
    }

    @Synchronized
    fun close() {
        helper.close()
    }

    // ----- internals --------------------------------------------------------

    /** Must run inside a transaction. */
    private fun nextCounter(key: String): Long {
        // A missing or non-numeric value counts as 0, so the first call returns 1.
        val current =
            db
                .rawQuery("SELECT value FROM meta WHERE key = ?", arrayOf(key))
                .use { if (it.moveToFirst()) it.getString(0).toLongOrNull() ?: 0L else 0L }
        val next = current + 1
        db.insertWithOnConflict(
            "meta",
            null,
            ContentValues().apply {
                put("key", key)
                put("value", next.toString())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        return next
    }

    private fun trim() {
        // Deletes the oldest non-priority events in bounded batches until both
        // limits hold, re-reading the totals after each batch, and stops at the
        // first batch that removes nothing (everything left is priority).
        while (count > maxEvents || bytes > maxBytes) {
            // Example by count: 10,005 rows against a 10,000 max gives 5 rows to delete.
            val estimate =
                if (count > maxEvents) {
                    count - maxEvents
                } else {
                    // Example by bytes: bytes 5,300,000, max 5,242,880, count 10,000 gives avg 530
                    // and 1 + 57,120 / 530 = 108 rows.
                    val avg = (bytes / count.coerceAtLeast(1)).coerceAtLeast(1L)
                    (1 + (bytes - maxBytes) / avg).toInt()
                }
            // Each delete removes at least 1 and at most 500 rows.
            val batch = estimate.coerceIn(1, 500)
            val deleted =
                db.delete(
                    "events",
                    "id IN (SELECT id FROM events WHERE priority = 0 ORDER BY id LIMIT ?)",
                    arrayOf(batch.toString()),
                )
            reloadTotals()
            // Nothing deleted means only priority rows remain; the limits may then stay exceeded.
            if (deleted == 0) break
        }
    }

    private fun loadTotals() {
        // A negative count is the "not yet loaded" sentinel.
        if (count < 0) reloadTotals()
    }

    private fun reloadTotals() {
        // COALESCE turns SUM over an empty table (NULL) into 0.
        db.rawQuery("SELECT COUNT(*), COALESCE(SUM(size), 0) FROM events", null).use {
            it.moveToFirst()
            count = it.getInt(0)
            bytes = it.getLong(1)
        }
    }

    /**
     * Indexes follow the order of COLUMNS.
     */
    private fun Cursor.readEvent() =
        QueuedEvent(
            rowId = getLong(0),
            eventId = getString(1),
            context = getString(2),
            body = getString(3),
            sizeBytes = getInt(4),
            priority = getInt(5) != 0,
            createdAtMs = getLong(6),
        )
}
