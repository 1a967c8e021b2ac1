/*
 * Enqueues or cancels one named periodic WorkManager job that runs RefreshWorker every 30 minutes.
 */
package nu.zenberio.droppen.widget

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Schemalägger widgetens bakgrundsuppdatering genom [RefreshWorker]. */
object WidgetRefresh {
    private const val NAMN = "droppen_widget_refresh"

    fun schedule(context: Context) {
        // KEEP leaves a job already enqueued under this name in place, so repeated calls do not
        // restart its period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            NAMN,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<RefreshWorker>(30, TimeUnit.MINUTES).build(),
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(NAMN)
    }
}
