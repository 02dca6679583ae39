/*
 * Exercises DispatchRunnable case by case: each test builds the payload a case expects and checks
 * the state it leaves behind. Each test gets a fresh in-memory SQLite database wrapped in
 * SqlPersistence, plus a single-thread scheduled executor behind an AsyncQueue; both are closed
 * afterwards. The run helper builds a DispatchRunnable and runs it on the calling thread, so most
 * checks follow directly. Tests that hand work to the executor wait on it before asserting. Log
 * output is read back through Robolectric's ShadowLog.
 */
package app.dispatch

import android.content.Intent
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import callbacks.ChannelEventDispatcher
import callbacks.PendingRunnable
import channel.ChannelState
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.u_2
import core.HolderKey
import core.IntentTimeoutHandler
import entries.PendingEntry
import events.EventDispatcher
import executors.ExecutorQueue
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.platform.h_2
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import loader.FlutterEngineHolder
import local.GarbageCollectionConfig
import local.GarbageCollectionHolder
import local.GarbageCollector
import local.IndexBackfiller
import local.QueryView
import local.SecondaryIndexHolder
import local.SqlPersistence
import model.SharedPreferencesWriter
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import pending.PendingQueue
import remote.BackendTimeoutTask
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
import util.AsyncQueue
import util.AsyncTaskType

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    private val db = SQLiteDatabase.create(null)
    private val persistence = SqlPersistence(db)
    /**
     * Single-threaded, so a task queued behind earlier ones runs only after them, which tests use
     * to wait.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val queue = AsyncQueue(executor)

    @After
    fun tearDown() {
        executor.shutdownNow()
        db.close()
    }

    private fun run(caseId: Int, payload: Any?) = DispatchRunnable(payload, caseId).run()

    /**
     * Reads the first column of every row as a string; use closes the cursor.
     */
    private fun strings(sql: String) = persistence.query(sql).openCursor().use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
    }

    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { text in it.msg }

    @Test
    fun operationHandlerIsCalledWithNull() {
        var result: Any? = "unset"
        // Case 0 is expected to call the handler with null; starting from a non-null marker shows
        // that the call happened.
        run(0, OperationHandler { result = it })
        assertNull(result)
    }

    @Test
    fun backfillCopiesNewDocumentsAndSchedulesNextPass() {
        db.execSQL("INSERT INTO remote_documents VALUES ('a', 'A'), ('b', 'B')")
        val holder = TaskHolder(IndexBackfiller(persistence), queue, null)
        // With two new documents, the pass is expected to log the count and leave the next pass's
        // TaskHolder in holder.result.
        run(1, holder)
        assertTrue(logged("IndexBackfiller", "Documents written: 2"))
        assertTrue(holder.result is TaskHolder)
        db.execSQL("INSERT INTO remote_documents VALUES ('c', 'C')")
        // Only c is missing from index_entries now, so the count drops to 1.
        run(1, holder)
        assertTrue(logged("IndexBackfiller", "Documents written: 1"))
        assertEquals(listOf("A", "B", "C"), strings("SELECT contents FROM index_entries ORDER BY path"))
    }

    @Test
    fun garbageCollectionRemovesOldestDocuments() {
        db.execSQL("INSERT INTO remote_documents VALUES ('c', 'C'), ('a', 'A'), ('b', 'B')")
        val holder = GarbageCollectionHolder(GarbageCollector(persistence), GarbageCollectionConfig(2), queue)
        // Rows get rowids 1, 2, 3 in insertion order c, a, b; a maximum of 2 keeps the two
        // highest, a and b, so c goes even though it sorts first by path.
        run(2, holder)
        assertEquals(listOf("a", "b"), strings("SELECT path FROM remote_documents ORDER BY path"))
        assertTrue(holder.isRunning)
        assertTrue(holder.future is TaskHolder)
    }

    @Test
    fun overlaysAreBuiltOnlyWhenTheMigrationAsks() {
        db.execSQL("INSERT INTO remote_documents VALUES ('a', 'A'), ('b', 'B')")
        db.execSQL("INSERT INTO mutation_queues VALUES ('u1'), ('u2')")
        db.execSQL("INSERT INTO mutations VALUES ('u1', 3, 'a'), ('u1', 1, 'a'), ('u1', 2, 'b'), ('u2', 5, 'b')")
        // No BUILD_OVERLAYS row exists yet, so nothing is built.
        run(3, PersistenceHolder(persistence))
        assertEquals(0L, DatabaseUtils.queryNumEntries(db, "document_overlays"))
        db.execSQL("INSERT INTO data_migrations VALUES ('BUILD_OVERLAYS'), ('OTHER')")
        // u1's batches are 1:{a}, 2:{b}, 3:{a}, so a gets 3 and b gets 2; u2 has only batch 5, on
        // b.
        run(3, PersistenceHolder(persistence))
        assertEquals(
            listOf("u1 a 3 A", "u1 b 2 B", "u2 b 5 B"),
            strings("SELECT uid || ' ' || path || ' ' || largest_batch_id || ' ' || contents FROM document_overlays ORDER BY uid, path"),
        )
        // The run is expected to remove the BUILD_OVERLAYS row and keep the others.
        assertEquals(listOf("OTHER"), strings("SELECT migration_name FROM data_migrations"))
    }

    @Test
    fun openStreamBecomesHealthyAfterItsCheck() {
        var subscribed = false
        val source = EventSource().apply { subscribe { subscribed = true } }
        val stream = HealthMonitorStream(queue, source)
        // The case is expected to start the source, which calls the subscriber added above, set
        // the state to Open, and keep a scheduled check in healthCheckTask.
        run(4, StreamHolder(stream))
        val check = stream.healthCheckTask as TaskHolder
        // A second run must keep the same pending check rather than schedule another.
        run(4, StreamHolder(stream))
        assertSame(check, stream.healthCheckTask)
        assertEquals(StreamState.Open, stream.state)
        assertTrue(subscribed)
        (check.result as Runnable).run()
        assertEquals(StreamState.Healthy, stream.state)
    }

    @Test
    fun backendTimeoutFailsOnlyFromStateOne() {
        val task = BackendTimeoutTask(1).apply { timer = Any() }
        // From state 1, the timeout clears the timer, records the failure text and moves to state
        // 3.
        run(5, task)
        assertNull(task.timer)
        assertEquals("Backend didn't respond within 10 seconds\n", task.failure)
        assertEquals(3, task.state)
        // Any other starting state is expected to throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { run(5, BackendTimeoutTask(2)) }
    }

    @Test
    fun throwablesAreRethrownWrapped() {
        val oom = OutOfMemoryError()
        // Both kinds come back wrapped: the error inside a new OutOfMemoryError and the exception
        // inside a RuntimeException, each with the original as cause.
        assertSame(oom, assertThrows(OutOfMemoryError::class.java) { run(6, oom) }.cause)
        val other = Exception()
        assertSame(other, assertThrows(RuntimeException::class.java) { run(6, other) }.cause)
    }

    @Test
    fun scheduledTaskRunsUnlessCancelled() {
        val fired = CountDownLatch(1)
        var cancelledRan = false
        queue.schedule(AsyncTaskType.INDEX_BACKFILL, 0) { fired.countDown() }
        queue.schedule(AsyncTaskType.GARBAGE_COLLECTION, 50) { cancelledRan = true }.cancelTimer()
        assertTrue(fired.await(5, TimeUnit.SECONDS))
        // Waits for a task due after 100 ms; on the single thread it finishes only after the 50 ms
        // slot has passed, so the cancelled task would have run by then had it not been cancelled.
        executor.schedule(Callable { 0 }, 100, TimeUnit.MILLISECONDS).get()
        assertFalse(cancelledRan)
    }

    @Test
    fun finishedResultHolderSyncsItsMessaging() {
        val messaging = FirebaseMessaging()
        val holder = ResultHolder(messaging)
        val entry = mapOf(HolderKey(holder) to null).entries.single()
        // While the holder is unfinished, no sync is asked for.
        run(20, entry)
        assertEquals(0, messaging.syncs)
        // Case 8 completes the holder; after that, case 20 asks the messaging object for exactly
        // one sync.
        run(8, holder)
        assertTrue(holder.isFinished())
        run(20, entry)
        assertEquals(1, messaging.syncs)
    }

    @Test
    fun queueIsJoinedIntoPreferences() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("queue", 0)
        val writer = SharedPreferencesWriter(prefs, "key", ",")
        // An empty queue writes an empty string, not null.
        run(9, writer)
        assertEquals("", prefs.getString("key", null))
        writer.queue.addAll(listOf("a", "b"))
        run(9, writer)
        // Every value is followed by the separator, including the last.
        assertEquals("a,b,", prefs.getString("key", null))
    }

    @Test
    fun intentTimeoutFinishesTheSource() {
        val source = TaskCompletionSource<Any?>()
        val handler = IntentTimeoutHandler(Intent("app.SYNC"), source)
        run(10, handler)
        // A second run on an already finished source is expected to pass without throwing.
        run(10, handler)
        assertTrue(source.task.isComplete)
        // The log line is expected to name the intent's action.
        assertTrue(logged("FirebaseMessaging", "app.SYNC"))
    }

    @Test
    fun serviceRequestsExpireOrDisconnect() {
        val open = ServiceCallback(ServiceConnector(ChannelState())).apply { timeout = Any() }
        // With a request present, the channel fails and the timeout is cleared.
        run(11, open)
        assertTrue(open.request!!.channelState.isCompletedExceptionally)
        assertNull(open.timeout)
        val done = ChannelState().apply { complete("x") }
        // An already completed channel keeps its value.
        run(11, ServiceCallback(ServiceConnector(done)))
        assertEquals("x", done.get())
        val none = ServiceCallback(null).apply { timeout = Any() }
        // With no request, only the timeout is cleared.
        run(11, none)
        assertNull(none.timeout)
        val state = ChannelState()
        run(12, ServiceConnector(state))
        assertTrue(state.isCancelled)
    }

    @Test
    fun binderRunnableRunsOnceOnItsExecutor() {
        var runs = 0
        val posted = ArrayList<Runnable>()
        run(13, ServiceHolder(PendingRunnable({ runs++ }, Executor { posted.add(it) })))
        assertEquals(0, runs)
        // Case 13 only posts to the executor; running the posted task twice still runs the
        // runnable once.
        posted.single().run()
        posted.single().run()
        assertEquals(1, runs)
        val thrower = Runnable { error("x") }
        val failing = PendingRunnable(thrower, Executor { it.run() })
        // When the runnable throws, it stays in the PendingRunnable and the exception propagates.
        assertThrows(IllegalStateException::class.java) { run(16, failing) }
        assertSame(thrower, failing.runnable)
    }

    @Test
    fun lifecycleSendsPauseThenStop() {
        val idle = ProcessLifecycleOwner().apply { registry.currentState = Lifecycle.State.RESUMED }
        // With no started activity, a resumed lifecycle is expected to drop to CREATED and send
        // both pause and stop.
        run(14, idle)
        assertEquals(Lifecycle.State.CREATED, idle.registry.currentState)
        assertTrue(idle.pauseSent && idle.stopSent)
        val started = ProcessLifecycleOwner().apply { startedCounter = 1; registry.currentState = Lifecycle.State.RESUMED }
        // With one started activity, the state only drops to STARTED.
        run(14, started)
        assertEquals(Lifecycle.State.STARTED, started.registry.currentState)
    }

    @Test
    fun storageTaskFinishesEvenWhenItsWorkThrows() {
        val task = u_2 { error("x") }
        // The work's exception propagates, yet the task is still marked finished.
        assertThrows(IllegalStateException::class.java) { run(15, task) }
        assertTrue(task.finished)
    }

    @Test
    fun channelEventReachesItsListener() {
        var received: Any? = null
        run(17, ChannelEventDispatcher({ received = it }, "event"))
        assertEquals("event", received)
    }

    @Test
    fun flutterViewHidesAndEnginePrefetchesFonts() {
        val view = h_2()
        run(18, view)
        assertFalse(view.visible)
        val jni = FlutterJNI()
        // Case 23 asks the engine's JNI to prefetch its default font manager.
        run(23, FlutterEngineHolder(FlutterEngine(jni)))
        assertTrue(jni.fontManagerPrefetched)
    }

    @Test
    fun dispatcherListensOnceItsSourceStarts() {
        var calls = 0
        val source = EventSource()
        // The listener is held back until the source starts.
        run(19, EventDispatcher(source) { calls++ })
        assertEquals(0, calls)
        source.start()
        assertEquals(1, calls)
        // Once the source has started, a new dispatcher's listener runs at once.
        run(19, EventDispatcher(source) { calls++ })
        assertEquals(2, calls)
    }

    @Test
    fun pendingEntriesRunUntilOneIsRunning() {
        val pending = PendingQueue()
        val ran = ArrayList<String>()
        pending.entries += PendingEntry { ran += "a" }
        pending.entries += PendingEntry { ran += "b"; pending.running = "b" }
        pending.entries += PendingEntry { ran += "c" }
        // Runs entries from the head until one sets running; b does, so c stays queued.
        run(21, pending)
        assertEquals(listOf("a", "b"), ran)
        assertEquals(1, pending.entries.size)
        pending.running = null
        val thrower = PendingEntry { error("x") }
        pending.entries.add(0, thrower)
        // A throwing head entry is left in place rather than removed.
        assertThrows(IllegalStateException::class.java) { run(21, pending) }
        assertSame(thrower, pending.entries[0])
    }

    @Test
    fun executorQueueRunsOneTaskPerPost() {
        val posts = AtomicInteger()
        val ran = Collections.synchronizedList(ArrayList<Int>())
        val done = CountDownLatch(3)
        val tasks = ExecutorQueue { posts.incrementAndGet(); executor.execute(it) }
        for (i in 1..3) tasks.queue.add { ran += i; done.countDown() }
        // Started through the wrapped executor, so the first post is counted too; each task gets
        // its own post, three in all.
        tasks.executor.execute(DispatchRunnable(tasks, 22))
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(listOf(1, 2, 3), ran)
        assertEquals(3, posts.get())
        tasks.queue.add { ran += 4 }
        tasks.running.set(true)
        // With running already set, the case runs nothing.
        run(22, tasks)
        assertEquals(3, ran.size)
    }

    @Test
    fun queryViewTakesTheDocumentsIndexedForItsCredentials() {
        val index = SecondaryIndexHolder(mapOf("alice" to listOf("d1", "d2")))
        val view = QueryView(TokenProvider("alice"), index, queue).apply { documents += "old" }
        run(24, view)
        val stranger = QueryView(TokenProvider("bob"), index, queue).apply { documents += "old" }
        run(24, stranger)
        // Waits until the shared executor has finished what was queued on it.
        executor.submit(Callable { 0 }).get()
        assertEquals(listOf("d1", "d2"), view.documents)
        // Unknown credentials leave the old documents in place and log the name.
        assertEquals(listOf("old"), stranger.documents)
        assertTrue(logged("QueryView", "bob"))
    }
}
