/*
 * Home-screen widget provider that draws one column per place in a RemoteViews row and opens
 * MainActivity when the row is tapped. System updates and refreshAll queue the drawing on one
 * shared background thread, while updateNow draws on the caller's thread. All three end in paint,
 * which renders once and pushes the same views to every widget id. render loads places through a
 * replaceable loader and falls back to an empty list on failure, and build turns that list into
 * columns. Updating and enabling schedule WidgetRefresh, and disabling cancels it.
 */
package nu.zenberio.droppen.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews

import java.util.concurrent.Executors

import nu.zenberio.droppen.MainActivity
import nu.zenberio.droppen.R

/**
 * Hemskärmswidget: Droppen på en blick.
 *
 * Widgeten visar en kolumn per plats. Tryck öppnar appen.
 */
class DroppenWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // Drawing is queued off the broadcast thread, so onUpdate returns before the views are
        // set.
        refresh(context, manager, ids)
        // Schemalägg bakgrundsuppdateringen.
        WidgetRefresh.schedule(context)
    }

    override fun onEnabled(context: Context) {
        WidgetRefresh.schedule(context)
    }

    override fun onDisabled(context: Context) {
        // Runs when the last widget instance is removed.
        WidgetRefresh.cancel(context)
    }

    companion object {
        private const val MAX_COLUMNS = 5
        private const val TAG = "DroppenWidget"

        /** En enda bakgrundstråd för ritningen. */
        private val workers = Executors.newSingleThreadExecutor()

        /** Ritar om alla installerade widgeter nu, i anroparens tråd. */
        fun updateNow(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, DroppenWidget::class.java))
            // When no widget is placed, nothing is loaded or drawn.
            if (ids.isEmpty()) return

            paint(context, mgr, ids)
        }

        /** Som [updateNow], men på widgetens bakgrundstråd. */
        fun refreshAll(context: Context) {
            // Queued jobs run one at a time in order, so overlapping refreshes never draw
            // concurrently.
            workers.execute { updateNow(context) }
        }

        private fun refresh(context: Context, manager: AppWidgetManager, ids: IntArray) {
            workers.execute { paint(context, manager, ids) }
        }

        private fun paint(context: Context, manager: AppWidgetManager, ids: IntArray) {
            // Failures are logged and dropped so one bad draw doesn't end the worker; a single
            // build is reused for every id.
            try {
                val views = render(context)
                for (id in ids) {
                    manager.updateAppWidget(id, views)
                }
            } catch (e: Exception) {
                Log.e(TAG, "widgeten kunde inte ritas om", e)
            }
        }

        /**
         * Tar fram platserna och ritar. Misslyckas hämtningen ritas tomt läge.
         */
        internal fun render(
            context: Context,
            load: (Context) -> List<Place> = Places::load,
        ): RemoteViews {
            val places =
                try {
                    // Catching Throwable means load errors of any kind still give a view; only
                    // exceptions thrown by build reach paint.
                    load(context)
                } catch (e: Throwable) {
                    Log.w(TAG, "hämtningen föll — ritar tomt läge", e)
                    emptyList()
                }
            return build(context, places)
        }

        /**
         * Bygger widgetens vy: en kolumn per plats, högst [MAX_COLUMNS].
         *
         * Tom lista visas som en vanlig kolumn, men med strecket "—" och texten
         * om att kontakt saknas.
         */
        internal fun build(context: Context, places: List<Place>): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_droppen)
            // Queues removal of any children the row holds, so only the columns added below
            // appear.
            views.removeAllViews(R.id.widget_row)

            // Zero places gives one placeholder column; seven places give five columns, the first
            // five in list order.
            if (places.isEmpty()) {
                val kolumn = RemoteViews(context.packageName, R.layout.widget_column)
                kolumn.setTextViewText(R.id.col_name, "DROPPEN")
                kolumn.setTextViewText(R.id.col_verdict, "—")
                kolumn.setTextViewText(R.id.col_detail, context.getString(R.string.widget_ingen_kontakt))
                kolumn.setTextViewText(R.id.col_temps, "")
                views.addView(R.id.widget_row, kolumn)
            } else {
                for (plats in places.take(MAX_COLUMNS)) {
                    views.addView(R.id.widget_row, column(context, plats))
                }
            }

            // Tryck på raden öppnar appen.
            val oppna = Intent(context, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Request code 0 with FLAG_UPDATE_CURRENT makes every draw reuse one PendingIntent,
            // and FLAG_IMMUTABLE keeps its intent unchanged by others.
            views.setOnClickPendingIntent(
                R.id.widget_row,
                PendingIntent.getActivity(
                    context, 0, oppna,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )

            return views
        }

        /**
         * En kolumn: namn, omdöme, detalj och dygnets temperaturer.
         *
         * Bakgrunden byts mellan torr och blöt efter om platsen är blöt.
         */
        private fun column(context: Context, plats: Place): RemoteViews {
            val kolumn = RemoteViews(context.packageName, R.layout.widget_column)
            kolumn.setTextViewText(R.id.col_name, plats.shortName)
            kolumn.setTextViewText(R.id.col_verdict, plats.verdict)
            kolumn.setTextViewText(R.id.col_detail, plats.detail)
            kolumn.setTextViewText(R.id.col_temps, plats.dayRange)
            // An unknown kind gets the dry colour from Farger.
            kolumn.setTextColor(R.id.col_verdict, context.getColor(Farger.tint(plats.kind)))

            // The background depends only on isWet, not on kind; for example, a wet place whose
            // kind string Farger doesn't match still gets the wet background.
            kolumn.setInt(
                R.id.col_root,
                "setBackgroundResource",
                if (plats.isWet) R.drawable.kolumn_blot else R.drawable.kolumn_torr,
            )

            return kolumn
        }
    }
}
