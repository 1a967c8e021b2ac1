/*
 * Runs the app in Robolectric much as a device would, prints what it sees and asserts nothing: it
 * starts MainActivity and reports the bridge's URL and plugin, optionally stores a key, places one
 * widget and prints the texts of each drawn column.
 */
package nu.zenberio.droppen

import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import nu.zenberio.droppen.widget.DroppenWidget
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start in its host: MainActivity, one placed widget, and what the widget shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val context = Host.prepare()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity: ${activity.bridge.webView.url}, plugin WidgetBridge: ${activity.bridge.getPlugin("WidgetBridge") != null}")
        // With -Ddroppen.key set, the key is stored before the widget is placed, so the first draw
        // already uses it; without it nothing is stored.
        System.getProperty("droppen.key")?.let { WidgetLager(context).setKey(it) }
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        // Views are rebuilt on every update, so getViewFor shows the latest drawing.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        val id = widgets.createWidget(DroppenWidget::class.java, R.layout.widget_droppen)
        // onUpdate draws on the widget's background thread.
        repeat(500) { if ((widgets.getViewFor(id) as ViewGroup).childCount == 0) Thread.sleep(10) }
        val row = widgets.getViewFor(id) as ViewGroup
        for (i in 0 until row.childCount) {
            println("column ${i + 1}: " + texts(row.getChildAt(i)).joinToString(" | "))
        }
    }

    /**
     * Gathers every TextView's text depth-first; other views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
