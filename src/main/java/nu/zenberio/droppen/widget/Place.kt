package nu.zenberio.droppen.widget

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

data class Place(
    val name: String,
    val kind: String,
    val mmPerHour: Double,
    val snowCmPerHour: Double,
    val nextStartsAt: String?,
    val high: Double? = null,
    val low: Double? = null,
    val id: Int = 0,
    val address: String = "",
    val intensity: String? = null,
    val temperature: Double? = null,
    // The next change, "start" or "slut", happening at nextAt.
    val nextType: String? = null,
    val nextKind: String? = null,
    val nextAt: String? = null,
    val hours: List<Hour> = emptyList(),
    // True when the data comes from an earlier fetch.
    val stale: Boolean = false,
    // False when the weather could not be fetched for this place.
    val hasWeather: Boolean = true,
) {
    val isWet: Boolean
        get() = kind in WET_KINDS

    // The first word of the name, upper-cased.
    val shortName: String
        get() = name.trim().split(" ").first().uppercase(SWEDISH)

    // One word for the current kind.
    val verdict: String
        get() = when (kind) {
            "regn" -> "REGN"
            "slask" -> "SLASK"
            "sno" -> ""
            "underkyld" -> ""
            "okand" -> "?"
            else -> "TORRT"
        }

    // The amount falling now, or when the next wet spell starts.
    val detail: String
        get() = when (kind) {
            "",
            "slask" -> decimal(snowCmPerHour) + ""
            else -> if (isWet) {
                decimal(mmPerHour) + ""
            } else {
                nextStartsAt?.let { startLabel(it) } ?: ""
            }
        }

    private fun decimal(value: Double): String = String.format(SWEDISH, "", value)

    // Rounded high and low, empty unless both are known.
    val dayRange: String
        get() = if (high != null && low != null) {
            Math.round(high).toString() + "" + Math.round(low) + ""
        } else {
            ""
        }

    // The current kind as one word.
    val domen: String
        get() = when (kind) {
            "regn" -> "Regnar"
            "slask" -> "Snöblandat"
            "sno" -> "Snöar"
            "underkyld" -> "Underkylt"
            "okand" -> "Okänt"
            else -> "Uppehåll"
        }

    // What falls, as used in the description.
    private val sortOrd: String
        get() = when (kind) {
            "slask" -> "snöblandat regn"
            "underkyld" -> "underkylt regn"
            "" -> "snöfall"
            else -> "regn"
        }

    // The first row: what is falling now, or when it starts.
    val beskrivning: String
        get() = when {
            !hasWeather -> "Vädret gick inte att hämta för den här platsen."
            isWet && kind == "" -> decimal(snowCmPerHour) + "" + intensity + " " + sortOrd
            isWet -> decimal(mmPerHour) + "" + intensity + " " + sortOrd
            nextAt != null && nextType == "start" -> {
                val kommande = when (nextKind) {
                    "" -> ""
                    "slask" -> "Snöblandat"
                    else -> "Regn"
                }
                "$kommande väntas ${nar(nextAt)}"
            }
            else -> "Torrt de närmaste 12 timmarna"
        }

    // The second row: how it goes on. Empty when there is nothing to add.
    val utsikt: String
        get() = when {
            // Data from an earlier fetch is marked as such.
            stale -> "Kunde inte nå vädertjänsten — visar senaste hämtning"
            !hasWeather -> ""
            isWet && nextType == "slut" && nextAt != null -> "Slutar ${nar(nextAt)}"
            isWet -> "Håller i sig minst 12 timmar"
            // Dry now: the wettest upcoming hour, if any.
            else -> hours.maxByOrNull { it.mm }
                ?.takeIf { it.mm >= 0.1 }
                ?.let { "Mest " + decimal(it.mm) + "" + nar(it.at) }
                ?: ""
        }

    // Time of day, with tomorrow or the weekday when it is not today.
    private fun nar(iso: String): String {
        val zon = ZoneId.systemDefault()
        val tid = runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(zon) }.getOrNull()
            ?: return iso.substringAfter('T').take(5)
        val st = String.format("", tid.hour, tid.minute)
        val dagar = ChronoUnit.DAYS.between(LocalDate.now(zon), tid.toLocalDate())
        return when {
            dagar == 0L -> "" + st
            dagar == 1L -> "imorgon $st"
            else -> {
                val dag = tid.dayOfWeek.getDisplayName(TextStyle.SHORT, SWEDISH).trimEnd(*charArrayOf())
                "$dag $st"
            }
        }
    }

    // When the next wet spell starts.
    private fun startLabel(iso: String): String {
        val zon = ZoneId.systemDefault()
        val start = runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(zon) }
            .getOrNull() ?: return iso.substringAfter('T').take(5)
        val dagar = ChronoUnit.DAYS.between(LocalDate.now(zon), start.toLocalDate())
        val st = String.format("", start.hour)
        return when {
            dagar <= 0L -> String.format("idag %02d:%02d", start.hour, start.minute)
            dagar == 1L -> "imorgon $st"
            dagar < 7L -> {
                val dag = start.dayOfWeek.getDisplayName(TextStyle.SHORT, SWEDISH).trimEnd(*charArrayOf())
                "$dag $st"
            }
            else -> "" + dagar + ""
        }
    }

    companion object {
        val SWEDISH: Locale = Locale.forLanguageTag("")
        private val WET_KINDS = setOf("regn", "", "slask", "underkyld")
    }
}
