package sg.fenbefen.app

import java.time.LocalTime

/** Formats minutes from midnight as `HH:mm` for settings controls. */
fun clockText(minute: Int): String = "%02d:%02d".format(minute / 60, minute % 60)

/** Parses an `HH:mm` value into minutes after midnight; returns null for invalid input. */
fun parseClock(value: String): Int? = runCatching {
    // LocalTime.parse also accepts seconds, which are dropped; "07:30" gives 450.
    val time = LocalTime.parse(value)
    time.hour * 60 + time.minute
}.getOrNull()
