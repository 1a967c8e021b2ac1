/*
 * Tests Places: parse turns the places JSON into objects, and load takes the body from a supplier,
 * saves a good answer to WidgetLager's preferences only once a key is stored, and falls back to
 * the saved answer when the body is too large.
 */
package nu.zenberio.droppen.widget

import android.content.Context
import nu.zenberio.droppen.WidgetLager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlacesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences(WidgetLager.PREFS, Context.MODE_PRIVATE)
    /**
     * A minimal valid answer with one named place that has weather.
     */
    private val one = """{"places":[{"name":"Lund","weather":{"kind":"regn"}}]}"""

    @Test
    fun parseKeepsPlacesWithoutWeatherAndSkipsNamelessOnes() {
        val places = Places.parse("""{"places":[
            {"id":3,"name":"Lund","weather":{"kind":"uppehall","mm_h":0,
              "next":{"type":"start","kind":"regn","at":"2026-12-25T14:00:00+01:00"},
              "hours":[{"at":"2026-12-25T14:00:00+01:00","mm":0.4,"snow_cm":0}]}},
            {"id":4,"name":"Kiruna"},
            {"id":5,"weather":{"kind":"regn"}}]}""")
        assertEquals(listOf("Lund", "Kiruna"), places.map { it.name })
        assertEquals(3, places[0].id)
        assertEquals("2026-12-25T14:00:00+01:00", places[0].nextStartsAt)
        assertEquals(listOf(Hour("2026-12-25T14:00:00+01:00", 0.4, 0.0)), places[0].hours)
        // A place without weather gets kind okand and hasWeather false, while a place without a
        // name is dropped.
        assertEquals("okand", places[1].kind)
        assertFalse(places[1].hasWeather)
    }

    @Test
    fun aGoodAnswerIsSavedOnlyWithAKey() {
        assertEquals(1, Places.load(context) { one }.size)
        // Without a stored key the places are still returned, but nothing is written to the cache.
        assertNull(prefs.getString(WidgetLager.KEY_CACHE, null))
        WidgetLager(context).setKey("abcdefghijklmnop")
        Places.load(context) { one }
        assertEquals(one, prefs.getString(WidgetLager.KEY_CACHE, null))
    }

    @Test
    fun anOversizedBodyFallsBackToTheSavedAnswer() {
        prefs.edit().putString(WidgetLager.KEY_CACHE, one).apply()
        // The padding alone is MAX_BODY_BYTES long, so the body is over the limit though its JSON
        // is valid, and Stor is not returned.
        val huge = """{"places":[{"name":"Stor"}],"pad":"${"x".repeat(Places.MAX_BODY_BYTES)}"}"""
        assertEquals(listOf("Lund"), Places.load(context) { huge }.map { it.name })
    }
}
