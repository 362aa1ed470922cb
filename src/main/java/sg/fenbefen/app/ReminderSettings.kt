/*
 * Holds a proximity reminder's centre, radius, daily minute window and ISO weekday set, and
 * answers scheduling questions about it. `valid` checks ranges. `occurrence` maps a timestamp to
 * the date whose window contains it, including windows that wrap past midnight. `nextStart` finds
 * the next window opening. `toJson` and `fromJson` round-trip the fields through a string, and
 * `fromJson` falls back to all defaults if any step throws.
 */
package sg.fenbefen.app

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject

data class ReminderSettings(
    /** Reminder centre. Missing makes the settings invalid. */
    val latitude: Double? = null,
    val longitude: Double? = null,
    val enabled: Boolean = false,
    val radius: Int = 200,
    val startMinute: Int = 9 * 60,
    val endMinute: Int = 21 * 60,
    val weekdays: Set<Int> = (1..7).toSet(),
) {
    /** A proximity reminder needs a coordinate plus an in-range radius, time window and weekdays. */
    fun valid(): Boolean {
        val lat = latitude ?: return false
        val lng = longitude ?: return false
        return lat.isFinite() && lng.isFinite() &&
            lat in -90.0..90.0 && lng in -180.0..180.0 &&
            radius in 100..1_000 &&
            startMinute in 0..1_439 && endMinute in 0..1_439 &&
            weekdays.isNotEmpty() && weekdays.all { it in 1..7 }
    }

    /** Returns the scheduled date containing a timestamp, including across-midnight windows. */
    fun occurrence(now: LocalDateTime): LocalDate? {
        val minute = now.hour * 60 + now.minute
        val date = when {
            // Equal start and end means a 24-hour window beginning at `startMinute`. With a start
            // of 540, a time of 08:00 (minute 480) belongs to yesterday's window.
            startMinute == endMinute -> now.toLocalDate().let { if (minute < startMinute) it.minusDays(1) else it }
            startMinute < endMinute -> if (minute in startMinute until endMinute) now.toLocalDate() else return null
            // Start after end wraps midnight. For 22:00–06:00, 23:00 belongs to today's window and
            // 05:00 to yesterday's.
            minute >= startMinute -> now.toLocalDate()
            minute < endMinute -> now.toLocalDate().minusDays(1)
            else -> return null
        }
        // The weekday is checked on the window's starting date, not on the timestamp's own date.
        return date.takeIf { it.dayOfWeek.value in weekdays }
    }

    /**
     * Tries today through seven days ahead and takes the first start strictly after `now` on a
     * scheduled weekday. An empty weekday set makes `first` throw.
     */
    fun nextStart(now: ZonedDateTime): ZonedDateTime =
        (0L..7L).map {
            now.toLocalDate().plusDays(it).atTime(startMinute / 60, startMinute % 60).atZone(now.zone)
        }.first { it.isAfter(now) && it.dayOfWeek.value in weekdays }

    fun toJson(): String = JSONObject().apply {
        // Non-finite coordinates are written as JSON null.
        put("latitude", latitude?.takeIf { it.isFinite() } ?: JSONObject.NULL)
        put("longitude", longitude?.takeIf { it.isFinite() } ?: JSONObject.NULL)
        put("enabled", enabled); put("radius", radius); put("startMinute", startMinute)
        put("endMinute", endMinute); put("weekdays", JSONArray(weekdays.sorted()))
    }.toString()

    companion object {
        fun fromJson(json: String): ReminderSettings = runCatching {
            val value = JSONObject(json)
            // A missing weekdays array means every day, 1 through 7.
            val days = value.optJSONArray("weekdays") ?: JSONArray((1..7).toList())
            ReminderSettings(
                latitude = if (value.isNull("latitude")) null else value.getDouble("latitude"),
                longitude = if (value.isNull("longitude")) null else value.getDouble("longitude"),
                enabled = value.optBoolean("enabled"), radius = value.optInt("radius", 200),
                startMinute = value.optInt("startMinute", 9 * 60), endMinute = value.optInt("endMinute", 21 * 60),
                weekdays = List(days.length()) { index -> days.getInt(index) }.toSet(),
            )
        }.getOrDefault(ReminderSettings())
    }
}
