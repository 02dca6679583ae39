/*
 * A single Runnable carries many unrelated deferred jobs. The constructor stores a case number and
 * a payload, and run() casts the payload to the type that case expects, then does that case's job.
 * Some cases reschedule themselves by building a new instance with the same payload and case. This
 * gives periodic loops for index backfill and garbage collection, and a one-task-per-post drain of
 * an executor queue. Cases share no state beyond what each payload carries, so a case paired with
 * the wrong payload fails with a ClassCastException at its first cast.
 */
package app.dispatch

import android.util.Log
import auth.ResourcePath
import callbacks.ChannelEventDispatcher
import callbacks.PendingRunnable
import checks.Assertions
import com.google.firebase.messaging.FirebaseMessaging
import core.HolderKey
import core.IntentTimeoutHandler
import core.RemoteTask
import entries.PendingEntry
import events.EventDispatcher
import executors.ExecutorQueue
import listeners.CompletionListener
import loader.FlutterEngineHolder
import local.BackfillTask
import local.GarbageCollectionConfig
import local.GarbageCollectionHolder
import local.GarbageCollector
import local.GarbageTask
import local.IndexBackfiller
import local.MigrationCallback
import local.QueryView
import local.SecondaryIndexHolder
import local.SqlPersistence
import logging.Logger
import model.MutationBatch
import model.SharedPreferencesWriter
import pending.PendingQueue
import remote.BackendTimeoutTask
import remote.HealthCheckTask
import remote.HealthMonitorStream
import remote.StreamState
import remote.TokenProvider
import service.ServiceCallback
import service.ServiceConnector
import service.ServiceHolder
import sources.EventSource
import streams.StreamHolder
import tasks.ResultHolder
import tasks.TaskHolder
import tokens.TokenFetcher
import util.AsyncQueue
import util.AsyncTaskType

/**
 * Runs one of several deferred tasks, chosen by [caseId], against [payload].
 */
class DispatchRunnable(
    @JvmField val caseId: Int,
    @JvmField val payload: Any?,
    extra: Any?,
) : Runnable {

    /**
     * This takes the payload first and the case second, and always passes a null extra; the
     * self-rescheduling cases build their next instance this way.
     */
    constructor(payload: Any?, caseId: Int) : this(caseId, payload, null)

    /**
     * Any caseId outside 0..23 falls to the else branch, which expects a QueryView payload.
     */
    override fun run() {
        when (caseId) {
            0 -> {
                val handler = payload as OperationHandler
                handler.handle(null)
            }
            1 -> {
                val holder = payload as TaskHolder
                val backfiller = holder.holder as IndexBackfiller

                // The count goes into a one-element array because Logger.log takes its format
                // arguments as an array; for example, 42 written documents logs "Documents
                // written: 42".
                val wrapper = arrayOfNulls<Any>(1)
                wrapper[0] = backfiller.store.runTransaction("Backfill Indexes", BackfillTask(backfiller, 1))

                Logger.log(1, "IndexBackfiller", "Documents written: %s", wrapper)

                // A fresh DispatchRunnable(holder, 1) is queued BACKFILL_DELAY later after every
                // pass, so backfill repeats until the handle stored in holder.result is cancelled;
                // if the transaction throws, no next pass is scheduled.
                holder.result = (holder.slot as AsyncQueue).schedule(
                    AsyncTaskType.INDEX_BACKFILL,
                    IndexBackfiller.BACKFILL_DELAY,
                    DispatchRunnable(holder, 1),
                )
            }
            2 -> {
                val holder = payload as GarbageCollectionHolder
                val collector = holder.collector as GarbageCollector
                val config = holder.config as GarbageCollectionConfig
                val gcTask = GarbageTask(1, collector, config)
                collector.persistence.runTransaction("Collect garbage", gcTask)
                // GC follows the same loop: after each collection transaction, holder is marked
                // running and the next case-2 run is queued GC_DELAY later, with its future kept
                // in holder.future.
                holder.isRunning = true
                holder.future = (holder.queue as AsyncQueue).schedule(
                    AsyncTaskType.GARBAGE_COLLECTION,
                    GarbageCollectionConfig.GC_DELAY,
                    DispatchRunnable(holder, 2),
                )
            }
            3 -> {
                // Runs for every uid in mutation_queues, then removes the BUILD_OVERLAYS entry.
                val ref = arrayOf(false)
                val sqlPersistence = (payload as PersistenceHolder).persistence

                // MigrationCallback fills ref[0] from the migration-name rows, and the overlay
                // rebuild below runs only when it is true.
                sqlPersistence.query("SELECT migration_name FROM data_migrations")
                    .forEachRow(MigrationCallback(ref, 1))

                if (ref[0]) {
                    // Uids are gathered into a set first, so the cursor is closed by use before
                    // any per-user work starts.
                    val uids = HashSet<String>()
                    sqlPersistence.query("SELECT DISTINCT uid FROM mutation_queues").openCursor().use { cursor ->
                        while (cursor.moveToNext()) {
                            uids.add(cursor.getString(0))
                        }
                    }

                    for (uid in uids) {
                        val resourcePath = ResourcePath(uid)
                        val queryTarget = sqlPersistence.queryTarget(resourcePath, sqlPersistence.documentCache(resourcePath))

                        // Keys from all of this uid's batches are merged into one set, so a
                        // document touched by several batches is looked up once.
                        val keys = HashSet<Any?>()
                        val batches = queryTarget.getDocuments()
                        batches.forEach { keys.addAll((it as MutationBatch).keys()) }

                        val targetCache = sqlPersistence.targetCache(resourcePath)
                        val documentCache = sqlPersistence.documentCache(resourcePath)
                        val store = sqlPersistence.store
                        val remoteTask = RemoteTask(
                            store,
                            queryTarget,
                            targetCache,
                            documentCache,
                            3,
                        )
                        remoteTask.execute(store.documentsFor(keys))
                    }

                    // The row is deleted only after every uid has been handled; if an exception
                    // aborts the loop, the row stays and the whole rebuild runs again on a later
                    // pass.
                    sqlPersistence.executeUpdate(
                        "DELETE FROM data_migrations WHERE migration_name = ?",
                        "BUILD_OVERLAYS",
                    )
                }
            }
            4 -> {
                val stream = (payload as StreamHolder).stream

                // The identity hash is formatted with %x to tell stream instances apart in the
                // log.
                val wrapper = arrayOfNulls<Any>(1)
                wrapper[0] = System.identityHashCode(stream)
                Logger.log(1, stream.javaClass.simpleName, "(%x) Stream is open", wrapper)

                stream.state = StreamState.Open
                stream.eventSource.start()
                // Only one health-check timeout is ever scheduled per stream; if one already
                // exists, opening leaves it in place.
                if (stream.healthCheckTask == null) {
                    stream.healthCheckTask = stream.queue.schedule(
                        AsyncTaskType.HEALTH_CHECK_TIMEOUT,
                        HealthMonitorStream.HEALTH_CHECK_DELAY,
                        HealthCheckTask(stream, 1),
                    )
                }
            }
            5 -> {
                val task = payload as BackendTimeoutTask
                // The field is cleared because this run is that timer firing. The assertion then
                // requires state 1, so a timer left active after a state change fails here.
                task.timer = null
                Assertions.check(
                    "Timer should be canceled if we transitioned to a different state.",
                    task.state == 1,
                )

                // The failure message is recorded before moving to state 3.
                task.fail("Backend didn't respond within 10 seconds\n")
                task.transition(3)
            }
            6 -> {
                // This case never returns normally. An OutOfMemoryError is rethrown as a new
                // OutOfMemoryError with the original as its cause, so it stays an Error. Any other
                // throwable is wrapped in a RuntimeException.
                val e = payload as Throwable
                if (e is OutOfMemoryError) {
                    val newE = OutOfMemoryError(
                        "Firestore (25.1.4) ran out of memory. Check your queries to make sure they are not loading an excessive amount of data."
                    )
                    newE.initCause(e)
                    throw newE
                } else {
                    throw RuntimeException("Internal error in Cloud Firestore (25.1.4).", e)
                }
            }
            7 -> {
                val holder = payload as TaskHolder
                (holder.holder as AsyncQueue).drain()
                if (holder.slot != null) {
                    holder.run {
                        cancelTimer()
                        (result as Runnable).run()
                    }
                }
            }
            8 -> {
                val holder = payload as ResultHolder
                holder.complete(null)
            }
            9 -> {
                val writer = payload as SharedPreferencesWriter
                // Locking the queue stops other threads from changing it while it is joined and
                // written.
                synchronized(writer.queue) {
                    val editor = writer.prefs.edit()
                    val key = writer.key

                    val builder = StringBuilder()

                    // Each value is followed by the separator, so a trailing separator remains;
                    // ["a","b"] with "," is stored as "a,b,".
                    for (sValue in writer.queue) {
                        builder.append(sValue)
                        builder.append(writer.separator)
                    }

                    // commit() writes synchronously, and it does so while the queue lock is still
                    // held.
                    editor
                        .putString(key, builder.toString())
                        .commit()
                }
            }
            10 -> {
                val handler = payload as IntentTimeoutHandler
                Log.w(
                    "FirebaseMessaging",
                    "Service took too long to process intent: " + handler.intent.action + " finishing.",
                )
                // trySetResult does not throw if the source is already complete, so a late timeout
                // after normal completion is harmless.
                handler.completionSource.trySetResult(null)
            }
            11 -> {
                val callback = payload as ServiceCallback
                val request = callback.request
                if (request != null) {
                    val channelState = request.channelState
                    // Only a request whose channel is neither done nor cancelled is expired. The
                    // timeout field is cleared in every case, including when request is null.
                    if (!channelState.isDone && !channelState.isCancelled) {
                        request.expire()
                    }
                }
                callback.timeout = null
            }
            12 -> {
                val connector = payload as ServiceConnector
                connector.disconnect()
            }
            13 -> {
                val binder = (payload as ServiceHolder).binder
                // The work is handed to the binder's own executor rather than run on this thread.
                binder.executor.execute(DispatchRunnable(binder, 16))
            }
            14 -> {
                val owner = payload as androidx.lifecycle.ProcessLifecycleOwner
                val resumedCount = owner.resumedCounter
                val registry = owner.registry
                // ON_PAUSE is sent when owner.resumedCounter is 0. ON_STOP also needs
                // owner.startedCounter at 0 and owner.pauseSent set, so when both fire in one pass,
                // pause comes before stop.
                if (resumedCount == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }
            15 -> {
                val task = payload as com.google.firebase.storage.u_2
                // The finally block makes a() run even when k() throws.
                try {
                    task.k()
                } finally {
                    task.a()
                }
            }
            16 -> {
                val pending = payload as PendingRunnable
                val task = pending.runnable
                // The stored runnable runs at most once. It is cleared only after it returns, so
                // if it throws, it stays in the field.
                if (task != null) {
                    task.run()
                    pending.runnable = null
                }
            }
            17 -> {
                ChannelEventDispatcher.dispatch(payload as ChannelEventDispatcher)
            }
            18 -> {
                val platformView = payload as io.flutter.plugin.platform.h_2
                platformView.d(false)
            }
            19 -> {
                val dispatcher = payload as EventDispatcher
                val task = BackfillTask(dispatcher, 16)
                (dispatcher.source as EventSource).subscribe(task)
            }
            20 -> {
                val entry = payload as Map.Entry<*, *>
                val key = entry.key as HolderKey
                val holder = key.holder
                if (holder.isFinished()) {
                    (holder.config as FirebaseMessaging).k()
                }
            }
            21 -> {
                val queue = payload as PendingQueue
                // Entries run in order from the head and stop when the list is empty or running is
                // non-null. Each entry is removed only after it runs, so one that throws stays at
                // the head.
                while (true) {
                    val pendingQueue = queue.entries
                    if (pendingQueue.isEmpty()) break
                    if (queue.running != null) {
                        break
                    }

                    val runnable = (pendingQueue[0] as PendingEntry).runnable
                    runnable.run()
                    pendingQueue.removeAt(0)
                }
            }
            22 -> {
                val queue = payload as ExecutorQueue
                val executorService = queue.executor
                val tasks = queue.queue
                val atomicRunning = queue.running

                // compareAndSet lets only one invocation work at a time; a call that loses returns
                // at once without running anything.
                if (atomicRunning.compareAndSet(false, true)) {
                    try {
                        // Each pass runs at most one task, in the order that poll returns them.
                        val nextTask = tasks.poll()
                        if (nextTask != null) {
                            nextTask.run()
                        }
                    } finally {
                        // The flag is reset before the emptiness check. If tasks remain, a new
                        // case-22 run is posted to the executor, so the queue drains one task per
                        // submission even when a task throws.
                        atomicRunning.set(false)
                        if (!tasks.isEmpty()) {
                            executorService.execute(DispatchRunnable(queue, 22))
                        }
                    }
                }
            }
            23 -> {
                val holder = payload as FlutterEngineHolder
                holder.engine.jni.prefetchDefaultFontManager()
            }
            else -> {
                val queryView = payload as QueryView
                val tokenProvider = queryView.tokenProvider as TokenProvider
                // A fetcher built from the provider's credentials is applied to the index holder.
                // The completion listener is registered on the async queue's executor, so the
                // result is handled on that queue rather than on the thread that completes the
                // task.
                val fetcher = TokenFetcher(tokenProvider.credentials)
                (queryView.indexHolder as SecondaryIndexHolder).apply(fetcher).addOnCompleteListener(
                    (queryView.queue as AsyncQueue).executor,
                    CompletionListener(8, queryView, fetcher),
                )
            }
        }
    }
}

/** The caller's callback for case 0. */
fun interface OperationHandler {
    fun handle(result: Any?)
}

/** Case 3's payload. */
class PersistenceHolder(@JvmField val persistence: SqlPersistence)
