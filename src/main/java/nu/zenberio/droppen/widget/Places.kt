package nu.zenberio.droppen.widget

import android.content.Context
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

object Places {
    const val BASE_URL = "https://api.example"
    private const val VERSION_NAME = "3.0.0"
    /** Största svar vi läser — vi läser aldrig mer. */
    const val MAX_BODY_BYTES = 512_000

    /**
     * Hämta platser med enhetens nyckel (kan vara null).
     *
     * Flödet: 1) hämta; 2) lyckas hämtning och parsning sparas det råa svaret i
     * SharedPreferences (bara när en nyckel finns); 3) misslyckas det renderas det
     * senast sparade svaret i stället.
     *
     * Returnerar tom lista när varken färskt eller läsbart sparat svar finns.
     */
    fun load(context: Context, hamta: (String?) -> String = ::fetch): List<Place> {
        val nyckel = Identity.key(context)
        // Bodies longer than MAX_BODY_BYTES characters, or a fetch that throws, count as a failed
        // fetch and fall through to the saved response.
        val body = runCatching { hamta(nyckel) }.getOrNull()?.takeIf { it.length <= MAX_BODY_BYTES }
        val parsad = body?.let { runCatching { parse(it) }.getOrNull() }

        val prefs = context.getSharedPreferences("droppen", Context.MODE_PRIVATE)
        if (body != null && parsad != null) {
            // Utan nyckel sparas inget svar.
            if (nyckel != null) {
                prefs.edit()
                    .putString("senaste_svar", body)
                    .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                    .apply()
            }
            return parsad
        }
        val sparat = prefs.getString("senaste_svar", null)
        // An unreadable saved body gives an empty list rather than an exception.
        return sparat?.let { runCatching { parse(it) }.getOrNull() }.orEmpty()
    }

    /** Epoch-ms för senaste sparade hämtningen (0 om aldrig). */
    fun lastFetched(context: Context): Long =
        context.getSharedPreferences("droppen", Context.MODE_PRIVATE)
            .getLong(KEY_FETCHED_AT, 0)

    /** Nyckeln skickas i X-Droppen-Key. Null = ingen nyckel ännu. */
    private fun fetch(nyckel: String?): String {
        val conn = URL(System.getProperty("droppen.base_url", BASE_URL) + "/api/places").openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 12_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "Droppen-Android/$VERSION_NAME")
        if (nyckel != null) conn.setRequestProperty("X-Droppen-Key", nyckel)
        return try {
            // Non-2xx throws here, and load catches it and falls back to the saved response.
            if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
            readBounded(conn.inputStream)
        } finally {
            // Runs even when the status check or the read throws.
            conn.disconnect()
        }
    }

    /** Läs svaret men avbryt efter MAX_BODY_BYTES — ett oväntat stort svar ska
     *  inte kunna blöda in i enhetens minne. */
    internal fun readBounded(stream: InputStream): String {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8 * 1024)
        stream.use { input ->
            while (true) {
                val read = input.read(chunk)
                if (read < 0) break
                buffer.write(chunk, 0, read)
                // Stops one chunk past the limit: 62 chunks of 8192 give 507_904 bytes, and the
                // 63rd reaches 516_096 and throws.
                if (buffer.size() > MAX_BODY_BYTES) error("svaret överstiger $MAX_BODY_BYTES byte")
            }
        }
        return buffer.toString("UTF-8")
    }

    /**
     * Parsar svaret rakt av. Saknas en vädersida renderas platsen ändå — med
     * ingen nederbörd — i stället för att försvinna ur listan. Platser utan namn
     * är inget vi kan rendera och hoppas över.
     */
    internal fun parse(body: String): List<Place> {
        // A body without a "places" array parses to an empty list, which still counts as success
        // and overwrites the saved response.
        val places = JSONObject(body).optJSONArray("places") ?: return emptyList()
        return buildList {
            for (i in 0 until places.length()) {
                val place = places.optJSONObject(i) ?: continue
                // A missing name comes back as "", so nameless places are skipped.
                val name = place.optString("name").takeIf { it.isNotBlank() } ?: continue
                val weather = place.optJSONObject("weather")
                if (weather == null) {
                    // Inget väder ännu: platsen renderas ändå, med ingen nederbörd.
                    add(Place(name, "okand", 0.0, 0.0, null,
                        id = place.optInt("id"),
                        address = place.optString("address", ""),
                        hasWeather = false))
                    continue
                }
                val next = weather.optJSONObject("next")
                val hours = weather.optJSONArray("hours")
                add(Place(
                    name = name,
                    kind = weather.optString("kind", "uppehall"),
                    mmPerHour = weather.optDouble("mm_h", 0.0),
                    snowCmPerHour = weather.optDouble("snow_cm_h", 0.0),
                    nextStartsAt = if (next != null && next.optString("type") == "start")
                        next.optString("at") else null,
                    high = weather.optDouble("high").takeUnless { it.isNaN() },
                    low = weather.optDouble("low").takeUnless { it.isNaN() },
                    id = place.optInt("id"),
                    address = place.optString("address", ""),
                    intensity = weather.optString("intensity").takeUnless { it.isBlank() || it == "null" },
                    temperature = weather.optDouble("temperature").takeUnless { it.isNaN() },
                    nextType = next?.optString("type")?.takeIf { it.isNotBlank() },
                    nextKind = next?.optString("kind")?.takeIf { it.isNotBlank() && it != "null" },
                    nextAt = next?.optString("at")?.takeIf { it.isNotBlank() },
                    hours = buildList {
                    // A missing "hours" array gives an empty list; non-object entries are skipped.
                    if (hours != null) for (j in 0 until hours.length()) {
                        val h = hours.optJSONObject(j) ?: continue
                        add(Hour(h.optString("at"), h.optDouble("mm", 0.0),
                            h.optDouble("snow_cm", 0.0)))
                    }
                    },
                    stale = weather.optBoolean("stale", false),
                ))
            }
        }
    }

    /**
     * lastFetched reads this key, so renaming it loses the stored time.
     */
    private const val KEY_FETCHED_AT = "hamtad"
}
