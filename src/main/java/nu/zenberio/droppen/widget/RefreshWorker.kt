package nu.zenberio.droppen.widget

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Bakgrundsjobb som uppdaterar widgeten direkt och alltid rapporterar lyckat. */
class RefreshWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        DroppenWidget.updateNow(applicationContext)
        // Reports success once updateNow returns, so WorkManager never retries this run.
        return Result.success()
    }
}
