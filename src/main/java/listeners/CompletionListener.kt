package listeners

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import local.QueryView
import logging.Logger
import tokens.TokenFetcher

/** Puts the fetched documents into [view], or logs why they could not be fetched. */
class CompletionListener(
    caseId: Int,
    private val view: QueryView,
    private val fetcher: TokenFetcher,
) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        if (task.isSuccessful) {
            view.documents.clear()
            view.documents.addAll(task.result as List<*>)
        } else {
            Logger.log(1, "QueryView", "Failed to fetch documents for %s: %s", arrayOf(fetcher.credentials, task.exception))
        }
    }
}
