/*
 * Exposes the widget's stored state to the app's JavaScript as the Capacitor plugin WidgetBridge,
 * and lets the app redraw the widget. Each plugin method reads or writes through one WidgetLager,
 * so JS calls and the widget share the same SharedPreferences file. Write methods resolve with no
 * data, and getState returns a snapshot. The companion's uppdateraWidgetar can also be called from
 * outside the plugin: it sends the system update broadcast to the widget class, then runs the
 * scheduler, but only when at least one widget is placed.
 */
package nu.zenberio.droppen

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import nu.zenberio.droppen.widget.WidgetRefresh

import org.json.JSONObject

/**
 * Kort mellan appens JS och widgeten. Nyckeln och sista svaret hör här hemma
 * och sparas i SharedPreferences via [WidgetLager].
 */
@CapacitorPlugin(name = "WidgetBridge")
class WidgetBridgePlugin : Plugin() {

    /**
     * Created on the first plugin call, so the context is read then rather than when the plugin is
     * constructed.
     */
    private val lager by lazy { WidgetLager(context) }

    @PluginMethod
    fun getState(call: PluginCall) {
        // Missing values go out as JSON null rather than being left out, so JS always sees all
        // four fields; state() may also set the adopt flag as a side effect.
        val s = lager.state()
        call.resolve(
            JSObject()
                .put("key", s.key ?: JSONObject.NULL)
                .put("cached", s.cached ?: JSONObject.NULL)
                .put("fetchedAt", s.fetchedAt ?: JSONObject.NULL)
                .put("adopt", s.adopt)
        )
    }

    @PluginMethod
    fun setKey(call: PluginCall) {
        val key = call.getString("key")
        // A missing key and a key that fails WidgetLager's format check both get the same
        // rejection message.
        if (key == null) { call.reject("Ogiltig nyckel"); return }
        try {
            lager.setKey(key)
            call.resolve()
        } catch (e: IllegalArgumentException) {
            call.reject("Ogiltig nyckel")
        }
    }

    @PluginMethod
    fun setCache(call: PluginCall) {
        val json = call.getString("json")
        val fetchedAt = call.getLong("fetchedAt")
        // Both fields are required, and nothing is stored unless both are present.
        if (json == null || fetchedAt == null) { call.reject("json och fetchedAt krävs"); return }
        lager.setCache(json, fetchedAt)
        call.resolve()
    }

    @PluginMethod
    fun adopted(call: PluginCall) {
        // Clears the adopt flag, but getState sets it again for as long as no key is stored and a
        // cached answer is.
        lager.adopted()
        call.resolve()
    }

    @PluginMethod
    fun clearCache(call: PluginCall) {
        lager.clearCache()
        call.resolve()
    }

    /** Ritar om widgeten på begäran från appen. */
    @PluginMethod
    fun refreshWidget(call: PluginCall) {
        uppdateraWidgetar(context)
        call.resolve()
    }

    companion object {
        const val WIDGET_KLASS = "nu.zenberio.droppen.widget.DroppenWidget"

        /**
         * Ritar om alla installerade widgeter och schemalägger sedan nästa uppdatering.
         * Kastar aldrig.
         */
        fun uppdateraWidgetar(
            context: Context,
            schemalagg: (Context) -> Unit = WidgetRefresh::schedule
        ) {
            // The scheduler parameter defaults to WidgetRefresh::schedule and can be replaced by
            // the caller; any exception, including one from the scheduler, is swallowed here.
            try {
                // WIDGET_KLASS names DroppenWidget as a string, so the broadcast reaches that
                // provider's onUpdate with these ids.
                val namn = ComponentName(context, WIDGET_KLASS)
                val mgr = AppWidgetManager.getInstance(context)
                val ids = mgr.getAppWidgetIds(namn)
                // When no widget is placed, nothing is sent and scheduling is skipped as well.
                if (ids.isNotEmpty()) {
                    context.sendBroadcast(
                        Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                            .setComponent(namn)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                    )
                    // Schemalägg bakgrundsuppdateringen.
                    schemalagg(context)
                }
            } catch (_: Exception) {
                // Widget är tillbehöret. Appen ska leva vidare.
            }
        }
    }
}
