/*
 * Tests the WidgetBridge Capacitor plugin through MainActivity's WebView: call posts a message as
 * the androidBridge interface would receive it and waits for the fromNative script the bridge
 * evaluates in reply. The state and error helpers unwrap that reply, and the tests cover key
 * checks, cache storage, the adopt flag and refresh broadcasts.
 */
package nu.zenberio.droppen

import android.appwidget.AppWidgetManager
import android.content.Context
import android.webkit.WebView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.getcapacitor.MessageHandler
import nu.zenberio.droppen.widget.DroppenWidget
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Each call goes in as the page's JavaScript posts it and is read back as the page gets it. */
@RunWith(RobolectricTestRunner::class)
class WidgetBridgeTest {
    private lateinit var activity: MainActivity
    /**
     * Raised on every call so each reply can be matched to its request by callbackId.
     */
    private var callbackId = 0

    @Before
    fun start() {
        Host.prepare()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun call(method: String, options: JSONObject = JSONObject()): JSONObject {
        val webView: WebView = activity.bridge.webView
        val id = (++callbackId).toString()
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
            JSONObject().put("callbackId", id).put("pluginId", "WidgetBridge")
                .put("methodName", method).put("options", options).toString()
        )
        val prefix = "window.Capacitor.fromNative("
        // Polls up to 500 times, 10 ms apart. Each pass idles the main looper so queued replies
        // get evaluated, then parses the last evaluated script if it is a fromNative call. After
        // about 5 seconds without a match the test fails.
        repeat(500) {
            ShadowLooper.idleMainLooper()
            val js = shadowOf(webView).lastEvaluatedJavascript
            if (js != null && js.startsWith(prefix)) {
                val answer = JSONObject(js.removePrefix(prefix).removeSuffix(")"))
                // Only the last evaluated script is seen, so a reply carrying another id is
                // skipped and the loop keeps waiting.
                if (answer.getString("callbackId") == id) return answer
            }
            Thread.sleep(10)
        }
        throw AssertionError("no answer to $method")
    }

    private fun state() = call("getState").getJSONObject("data")

    private fun error(answer: JSONObject) = answer.getJSONObject("error").getString("message")

    @Test
    fun appStartBuildsTheBridgeWithTheWidgetBridgePlugin() {
        assertNotNull(activity.bridge.getPlugin("WidgetBridge"))
        assertTrue(activity.bridge.webView.url!!.startsWith("https://localhost"))
    }

    @Test
    fun getStateSendsUnsetFieldsAsNull() {
        val s = state()
        // isNull is true both for a JSON null and for a missing field, so either passes.
        for (field in listOf("key", "cached", "fetchedAt")) assertTrue(field, s.isNull(field))
        assertFalse(s.getBoolean("adopt"))
    }

    @Test
    fun setKeyStoresAValidKeyAndRejectsOthers() {
        assertTrue(call("setKey", JSONObject().put("key", "abcdefghijklmnop")).getBoolean("success"))
        assertEquals("abcdefghijklmnop", state().getString("key"))
        // A 15-character key and a call with no key get the same message, and the stored key stays
        // as it was.
        assertEquals("Ogiltig nyckel", error(call("setKey", JSONObject().put("key", "abcdefghijklmno"))))
        assertEquals("Ogiltig nyckel", error(call("setKey")))
        assertEquals("abcdefghijklmnop", state().getString("key"))
    }

    @Test
    fun setCacheStoresBothOrNothing() {
        // json without fetchedAt is refused, and the next check shows nothing was stored.
        assertEquals("json och fetchedAt krävs", error(call("setCache", JSONObject().put("json", "{}"))))
        assertTrue(state().isNull("cached"))
        call("setCache", JSONObject().put("json", "{\"places\":[]}").put("fetchedAt", 1700000000000L))
        val s = state()
        assertEquals("{\"places\":[]}", s.getString("cached"))
        assertEquals(1700000000000L, s.getLong("fetchedAt"))
    }

    @Test
    fun aCachedAnswerWithoutKeyIsAdoptedUntilAdoptedIsCalled() {
        call("setCache", JSONObject().put("json", "{}").put("fetchedAt", 1700000000000L))
        // adopt is true with a cached answer and no key; after adopted and setKey it is false.
        assertTrue(state().getBoolean("adopt"))
        call("adopted")
        call("setKey", JSONObject().put("key", "abcdefghijklmnop"))
        assertFalse(state().getBoolean("adopt"))
    }

    @Test
    fun clearCacheRemovesAnswerAndTime() {
        call("setCache", JSONObject().put("json", "{}").put("fetchedAt", 1700000000000L))
        call("clearCache")
        assertTrue(state().isNull("cached"))
        assertTrue(state().isNull("fetchedAt"))
    }

    @Test
    fun refreshWidgetUpdatesPlacedWidgetsOnly() {
        val context = RuntimeEnvironment.getApplication()
        val app = shadowOf(activity.application)
        call("refreshWidget")
        // With no widget placed, no update broadcast is sent.
        assertTrue(app.broadcastIntents.none { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE })

        val id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(DroppenWidget::class.java, R.layout.widget_droppen)
        // Clears work enqueued when the widget was placed, so the ENQUEUED check below depends on
        // this refreshWidget call.
        WorkManager.getInstance(context).cancelAllWork()
        call("refreshWidget")
        // single also fails on more than one update broadcast; it must target DroppenWidget and
        // carry just the placed id.
        val sent = app.broadcastIntents.single { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        assertEquals(DroppenWidget::class.java.name, sent.component!!.className)
        assertEquals(listOf(id), sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("droppen_widget_refresh").get()
            .any { it.state == WorkInfo.State.ENQUEUED })
    }
}
