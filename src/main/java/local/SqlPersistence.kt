/*
 * Keeps remote documents, per-user mutations, overlays and index entries in one SQLite database,
 * along with the tasks that work on them. SqlPersistence creates the tables and runs SQL through
 * queries, updates and transactions. It hands out DocumentStore and OverlayCache views over the
 * same connection. queryTarget groups a user's mutation rows into batches, so that overlays can be
 * written with the highest batch id per path. BackfillTask and GarbageTask are Callables that fill
 * index_entries or trim remote_documents.
 */
package local

import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import auth.ResourcePath
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import events.EventDispatcher
import logging.Logger
import model.MutationBatch
import tokens.TokenFetcher
import java.util.concurrent.Callable
import java.util.function.Consumer

/** The local store: documents, mutation batches, overlays and index entries in one SQLite database. */
class SqlPersistence(@JvmField val db: SQLiteDatabase) {
    @JvmField val store = DocumentStore(db)

    init {
        // IF NOT EXISTS lets this run on a database that already has these tables; an existing
        // table keeps its own columns.
        for (table in arrayOf(
            "data_migrations (migration_name TEXT)",
            "mutation_queues (uid TEXT)",
            "mutations (uid TEXT, batch_id INTEGER, path TEXT)",
            "remote_documents (path TEXT PRIMARY KEY, contents TEXT)",
            "document_overlays (uid TEXT, path TEXT, largest_batch_id INTEGER, contents TEXT, PRIMARY KEY (uid, path))",
            "index_entries (path TEXT PRIMARY KEY, contents TEXT)",
        )) db.execSQL("CREATE TABLE IF NOT EXISTS $table")
    }

    /** Runs [body] in one transaction, rolled back if it throws. */
    fun runTransaction(name: String, body: Callable<*>): Any? {
        Logger.log(1, "SQLitePersistence", "Starting transaction: %s", arrayOf(name))
        db.beginTransaction()
        try {
            // The transaction is marked successful only after body returns, so if body throws,
            // endTransaction rolls everything back and the exception propagates.
            return body.call().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    fun query(sql: String, vararg args: String) = Query(sql, args)

    inner class Query(private val sql: String, private val args: Array<out String>) {
        // Closes the cursor even if consumer throws; openCursor leaves closing to its caller.
        fun forEachRow(consumer: Consumer<Cursor>) = openCursor().use { while (it.moveToNext()) consumer.accept(it) }

        fun openCursor(): Cursor = db.rawQuery(sql, args)
    }

    /** Returns the number of rows changed. */
    fun executeUpdate(sql: String, vararg args: Any?): Int = db.compileStatement(sql).use { statement ->
        args.forEachIndexed { i, arg -> DatabaseUtils.bindObjectToProgram(statement, i + 1, arg) }
        // SQLite bind positions start at 1, hence i + 1 above; use closes the statement whether or
        // not the update succeeds.
        statement.executeUpdateDelete()
    }

    /** A view whose documents are the user's mutation batches, by batch id. */
    fun queryTarget(path: ResourcePath, documents: Any?): QueryView {
        // Sorted by batch id so batches come out in ascending order; for example, u1 rows (3,a),
        // (1,a), (2,b) give 1:{a}, 2:{b}, 3:{a}.
        val batches = sortedMapOf<Int, MutableSet<Any?>>()
        query("SELECT batch_id, path FROM mutations WHERE uid = ?", path.uid)
            .forEachRow { batches.getOrPut(it.getInt(0)) { HashSet() }.add(it.getString(1)) }
        val view = QueryView(null, documents, null)
        // A user with no mutation rows gets a view with an empty list.
        batches.mapTo(view.documents) { (batchId, keys) -> MutationBatch(batchId, keys) }
        return view
    }

    fun documentCache(path: ResourcePath) = store

    fun targetCache(path: ResourcePath) = OverlayCache(db, path.uid)
}

class DocumentStore(private val db: SQLiteDatabase) {
    /** The contents of those [keys] that remote_documents holds, by path. */
    fun documentsFor(keys: Collection<Any?>): Map<Any?, String?> {
        val docs = HashMap<Any?, String?>()
        for (key in keys) {
            // Looks a key up by its string form but stores it under the key itself; keys with no
            // row are left out, so no keys give an empty map.
            db.rawQuery("SELECT contents FROM remote_documents WHERE path = ?", arrayOf(key.toString())).use {
                if (it.moveToFirst()) docs[key] = it.getString(0)
            }
        }
        return docs
    }
}

/** One user's document overlays. */
class OverlayCache(private val db: SQLiteDatabase, private val uid: String) {
    /**
     * INSERT OR REPLACE on the (uid, path) key, so a second write for the same path replaces the
     * first.
     */
    fun write(path: Any?, batchId: Int, contents: String?) = db.execSQL(
        "INSERT OR REPLACE INTO document_overlays (uid, path, largest_batch_id, contents) VALUES (?, ?, ?, ?)",
        arrayOf(uid, path, batchId, contents),
    )
}

/**
 * Holds the persistence whose index_entries BackfillTask case 1 fills.
 */
class IndexBackfiller(@JvmField val store: SqlPersistence) {
    companion object {
        const val BACKFILL_DELAY = 60_000L
    }
}

/** Case 1 backfills the index of an [IndexBackfiller]; case 16 runs an [EventDispatcher]'s listener. */
class BackfillTask(private val payload: Any?, private val caseId: Int) : Callable<Any?> {
    /**
     * Every caseId other than 1 takes the else branch.
     */
    override fun call(): Any? = when (caseId) {
        // Copies only paths not yet in index_entries, so a repeat run adds just the new documents;
        // the result is the changed-row count.
        1 -> (payload as IndexBackfiller).store.executeUpdate(
            "INSERT INTO index_entries (path, contents) SELECT path, contents FROM remote_documents " +
                "WHERE path NOT IN (SELECT path FROM index_entries)",
        )
        else -> (payload as EventDispatcher).listener.run()
    }
}

class GarbageCollector(@JvmField val persistence: SqlPersistence)

/** Keeps at most [maxDocuments] remote documents. */
class GarbageCollectionConfig(@JvmField val maxDocuments: Int) {
    companion object {
        const val GC_DELAY = 300_000L
    }
}

class GarbageCollectionHolder(@JvmField val collector: Any?, @JvmField val config: Any?, @JvmField val queue: Any?) {
    @JvmField var isRunning = false
    @JvmField var future: Any? = null
}

class CollectionResult(@JvmField val documentsRemoved: Int)

/** Deletes the oldest remote documents beyond the config's maximum. */
class GarbageTask(caseId: Int, private val collector: GarbageCollector, private val config: GarbageCollectionConfig) :
    Callable<Any?> {
    /**
     * Keeps the maxDocuments rows with the highest rowid and deletes the rest: rows c, a, b
     * inserted in that order with a maximum of 2 leave a and b. A limit of 0 deletes every row,
     * and a negative limit deletes none.
     */
    override fun call(): Any? = CollectionResult(
        collector.persistence.executeUpdate(
            "DELETE FROM remote_documents WHERE rowid NOT IN " +
                "(SELECT rowid FROM remote_documents ORDER BY rowid DESC LIMIT ?)",
            config.maxDocuments,
        ),
    )
}

/** Sets ref[0] when a row names the BUILD_OVERLAYS migration. */
class MigrationCallback(private val ref: Array<Boolean>, caseId: Int) : Consumer<Cursor> {
    override fun accept(row: Cursor) {
        // It only ever sets true, so one matching row among many is enough; a null name never
        // matches.
        if (row.getString(0) == "BUILD_OVERLAYS") ref[0] = true
    }
}

class QueryView(@JvmField val tokenProvider: Any?, @JvmField val indexHolder: Any?, @JvmField val queue: Any?) {
    @JvmField val documents = ArrayList<Any?>()

    /**
     * Returns the live list, so later changes to documents show through.
     */
    fun getDocuments(): List<Any?> = documents
}

/** Documents indexed by the credentials that may read them. */
class SecondaryIndexHolder(private val entries: Map<Any?, List<Any?>>) {
    fun apply(fetcher: TokenFetcher): Task<Any?> {
        // Unknown credentials give a failed Task rather than a throw, so callers handle both
        // outcomes through the Task.
        val documents = entries[fetcher.credentials]
            ?: return Tasks.forException(IllegalArgumentException("No index for ${fetcher.credentials}"))
        return Tasks.forResult(documents)
    }
}
