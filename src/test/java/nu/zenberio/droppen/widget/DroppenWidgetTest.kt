/*
 * Tests DroppenWidget's drawing against a local DroppenServer that rereads a temporary
 * tab-separated file on every request. Before each test the server starts, droppen.base_url points
 * at it and the test key is stored. serve rewrites the file, place puts a widget down and waits
 * for its first drawing, row reads the drawn columns back, and the tests read them right after
 * updateNow.
 */
package nu.zenberio.droppen.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import com.sun.net.httpserver.HttpServer
import stubs.DroppenServer

import nu.zenberio.droppen.Host
import nu.zenberio.droppen.MainActivity
import nu.zenberio.droppen.R
import nu.zenberio.droppen.WidgetLager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DroppenWidgetTest {
    private val key = "widget_test_key_01"
    private lateinit var context: Context
    private lateinit var data: Path
    private lateinit var server: HttpServer

    @Before
    fun start() {
        context = Host.prepare()
        data = Files.createTempFile("places", ".tsv")
        // Port 0 lets the system pick a free port, which is read back from server.address.
        server = DroppenServer.start(0, data)
        System.setProperty("droppen.base_url", "http://127.0.0.1:${server.address.port}")
        WidgetLager(context).setKey(key)
    }

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("droppen.base_url")
    }

    /**
     * Each line gets the test key and its index as id, so serve("A\tB") writes key, 0, A, B; with
     * no places the file is emptied.
     */
    private fun serve(vararg places: String) = Files.write(data, places.mapIndexed { i, p -> "$key\t$i\t$p" })

    /** Places a widget and waits for the drawing that its onUpdate hands to the background. */
    private fun place(): Int {
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        val id = widgets.createWidget(DroppenWidget::class.java, R.layout.widget_droppen)
        // Waits up to about 5 seconds for a first column; if none comes, the test's own checks
        // fail.
        repeat(500) { if (row(id).childCount == 0) Thread.sleep(10) }
        return id
    }

    private fun row(id: Int) = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id) as ViewGroup

    private fun text(column: ViewGroup, view: Int) = column.findViewById<TextView>(view)!!.text.toString()

    @Test
    fun onUpdateDrawsTheServedPlaces() {
        // Lund has rain at 1.5 mm/h and Malmö hamn is dry: names show in capitals as their first
        // word only, and uppehall shows as TORRT.
        serve("Lund\tStortorget\tregn\t1.5\t0", "Malmö hamn\tHamnen\tuppehall\t0\t0")
        val id = place()
        val wet = row(id).getChildAt(0) as ViewGroup
        val dry = row(id).getChildAt(1) as ViewGroup
        assertEquals(listOf("LUND", "MALMÖ"), listOf(text(wet, R.id.col_name), text(dry, R.id.col_name)))
        assertEquals(listOf("REGN", "TORRT"), listOf(text(wet, R.id.col_verdict), text(dry, R.id.col_verdict)))
        assertEquals(context.getColor(R.color.regn_ord), wet.findViewById<TextView>(R.id.col_verdict)!!.currentTextColor)
        assertEquals(R.drawable.kolumn_blot, shadowOf(wet.background).createdFromResId)
        assertEquals(R.drawable.kolumn_torr, shadowOf(dry.background).createdFromResId)
    }

    @Test
    fun atMostFiveColumnsAreDrawn() {
        // Seven places without weather are served; the row must hold no more than five columns.
        serve(*Array(7) { "Plats $it\tGatan" })
        val id = place()
        DroppenWidget.updateNow(context)
        assertEquals(5, row(id).childCount)
    }

    @Test
    fun aRefusedFetchDrawsTheLastGoodAnswer() {
        serve("Lund\tStortorget\tslask\t0.5\t0.2")
        val id = place()
        DroppenWidget.updateNow(context)
        // An empty file makes the server answer 401 for this key, so this draw must use the answer
        // saved by the draw before.
        Files.write(data, listOf())
        DroppenWidget.updateNow(context)
        assertEquals("LUND", text(row(id).getChildAt(0) as ViewGroup, R.id.col_name))
    }

    @Test
    fun noServerAndNoSavedAnswerDrawsTheEmptyState() {
        // With the server down and nothing saved, one placeholder column with the no-contact text
        // is drawn.
        server.stop(0)
        val id = place()
        DroppenWidget.updateNow(context)
        val column = row(id).getChildAt(0) as ViewGroup
        assertEquals("DROPPEN", text(column, R.id.col_name))
        assertEquals("—", text(column, R.id.col_verdict))
        assertEquals(context.getString(R.string.widget_ingen_kontakt), text(column, R.id.col_detail))
    }

    @Test
    fun enablingSchedulesTheRefreshThatDisablingCancels() {
        val work = WorkManager.getInstance(context)
        DroppenWidget().onEnabled(context)
        // single fails if enabling enqueued more than one job under the name WidgetRefresh uses.
        val info = work.getWorkInfosForUniqueWork("droppen_widget_refresh").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertTrue(info.tags.contains(RefreshWorker::class.java.name))
        DroppenWidget().onDisabled(context)
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("droppen_widget_refresh").get().single().state)
    }

    @Test
    fun theRefreshWorkerRedrawsPlacedWidgets() {
        val id = place()
        serve("Kiruna\tCentrum")
        val worker = TestWorkerBuilder.from(context, RefreshWorker::class.java, Executors.newSingleThreadExecutor()).build()
        // doWork runs on the test thread; it must succeed and redraw the widget placed before the
        // data was served.
        assertTrue(worker.doWork() is androidx.work.ListenableWorker.Result.Success)
        assertEquals("KIRUNA", text(row(id).getChildAt(0) as ViewGroup, R.id.col_name))
    }

    @Test
    fun tappingTheWidgetOpensTheApp() {
        val id = place()
        DroppenWidget.updateNow(context)
        row(id).performClick()
        val started = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
    }
}
