package core

import android.content.Intent
import com.google.android.gms.tasks.TaskCompletionSource
import local.DocumentStore
import local.OverlayCache
import local.QueryView
import model.MutationBatch
import tasks.ResultHolder

class HolderKey(@JvmField val holder: ResultHolder)

/** Finishes [completionSource] when handling [intent] takes too long. */
class IntentTimeoutHandler(@JvmField val intent: Intent, @JvmField val completionSource: TaskCompletionSource<Any?>)

/** Rebuilds the overlays of one user's documents from that user's mutation [batches]. */
class RemoteTask(
    store: DocumentStore,
    private val batches: QueryView,
    private val overlays: OverlayCache,
    documents: DocumentStore,
    caseId: Int,
) {
    /** Writes each document's contents with the highest batch id that touches it. */
    fun execute(docs: Map<Any?, String?>) {
        for ((path, contents) in docs) {
            val batchId = batches.documents.maxOf { if (path in (it as MutationBatch).keys()) it.batchId else -1 }
            overlays.write(path, batchId, contents)
        }
    }
}
