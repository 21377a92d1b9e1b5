/*
 * Holds one ride order as an immutable record of passenger, driver, route, wishes, ratings and
 * trip notes, and derives display values from it. The status checks group ACCEPTED and ARRIVED,
 * with IN_TRIP added for isDriverTrip. offeredFare and wishExtra read the free-text wish through
 * the same two regexes: the first pulls out an amount, the second returns the remaining text.
 * noteLines merges the driver's delay note and the passenger's note into one ordered thread.
 */
package ru.garreria.vizmi.data.model

data class RideOrder(
    val id: Long,
    val status: OrderStatus,
    val passengerName: String,
    val driverName: String? = null,
    val driverPlate: String? = null,
    val driverId: Long? = null,
    val from: GeoPointDto,
    val to: GeoPointDto,
    val createdAt: Long = System.currentTimeMillis(),
    val startedAt: Long = 0,
    val finishedAt: Long = 0,
    val wish: String = "",
    val wantBody: String = "",
    val wantClass: String = "",
    val wantSeats: Int = 0,
    val wantChild: Int = 0,
    val wantFare: Int = 0,
    val cancelCount: Int = 0,
    val cancelToday: Int = 0,
    val passengerRatingAvg: Float? = null,
    val passengerRatingCount: Int = 0,
    val passengerRating: Int? = null,
    val ratingOverall: Int? = null,
    val ratingComment: String = "",
    val ratingSkipped: Boolean = false,
    val delayNote: String = "",
    val paxNote: String = "",
    val delayNoteCount: Int = 0,
    val paxNoteCount: Int = 0,
    val delayNoteAt: Long = 0,
    val paxNoteAt: Long = 0,
    val delayClock: String = "",
    val paxClock: String = "",
    val callPhone: String = "",
    val callFrom: String = "",
    val passengerAvatarUrl: String = "",
    val driverAvatarUrl: String = "",
    val driverCarPhotoUrl: String = "",
    val driverCarDesc: String = "",
    val driverCarBody: String = "",
    val driverCarSeats: Int = 0,
    val driverCarChild: Int = 0,
    val driverCarClass: String = "",
    val driverRatingAvg: Float? = null,
    val driverRatingCount: Int = 0,
) {
    // Same two statuses as canRelease; IN_TRIP is not included, unlike isDriverTrip.
    val canTripNote: Boolean
        get() = status == OrderStatus.ACCEPTED || status == OrderStatus.ARRIVED

    val canRelease: Boolean
        get() = status == OrderStatus.ACCEPTED || status == OrderStatus.ARRIVED

    fun isDriverTrip(): Boolean =
        status == OrderStatus.ACCEPTED || status == OrderStatus.ARRIVED || status == OrderStatus.IN_TRIP

    /**
     * Сумма, предложенная пассажиром.
     * Сначала берёт wantFare, затем сумму из wish по FARE_IN_WISH, затем по FARE_SHORT.
     * Если ничего не найдено → 0, без исключений.
     */
    fun offeredFare(): Int {
        // A positive wantFare takes precedence over anything written in wish.
        if (wantFare > 0) return wantFare
        // Reads capture group 1 of the first match. A missing group, non-numeric text or a number
        // too large for Int gives null, and zero or a negative value falls through to the next
        // step.
        FARE_IN_WISH.find(wish)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let {
            if (it > 0) return it
        }
        // FARE_SHORT is tried only when FARE_IN_WISH produced no positive number.
        FARE_SHORT.find(wish)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let {
            if (it > 0) return it
        }
        return 0
    }

    /**
     * Хвост wish без распарсенной суммы.
     * Убирает суммы, знаки "₽" и "руб", сжимает двойные пробелы, обрезает разделители.
     */
    fun wishExtra(): String {
        // Removes FARE_IN_WISH matches first, then FARE_SHORT matches from the result, in the same
        // order offeredFare uses.
        val stripped = FARE_SHORT.replace(FARE_IN_WISH.replace(wish, ""), "")
            .replace("₽", "", ignoreCase = true)
            .replace("руб", "", ignoreCase = true)
        // \s also matches tabs and newlines, so any run of two or more becomes a single space; a
        // lone tab stays.
        val collapsed = stripped.replace(Regex("\\s{2,}"), " ")
        // Trims only the ends, so "— at the entrance." becomes "at the entrance".
        val trimmed = collapsed.trim(' ', '.', '—', '-', ',', '·', ':', ';')
        // If only currency signs and separators remain, the result is empty.
        return if (trimmed.isBlank() || trimmed.all { it in "₽ .,-—·:" }) "" else trimmed
    }

    /**
     * Нить переписки. Пустые ноты отсекаются.
     * Порядок: по времени (без времени — в конце), при равенстве сначала водитель.
     */
    fun noteLines(): List<TripNoteLine> = buildList {
        // true marks the driver's line. A timestamp of 0 sorts last, so a driver note at 0 and a
        // passenger note at 1000 put the passenger first; on equal timestamps the driver comes
        // first.
        if (delayNote.isNotBlank()) add(TripNoteLine(true, delayNote, delayNoteAt, delayClock))
        if (paxNote.isNotBlank()) add(TripNoteLine(false, paxNote, paxNoteAt, paxClock))
    }.sortedWith(
        compareBy({ it.at.takeIf { ts -> ts > 0 } ?: Long.MAX_VALUE }, { if (it.fromDriver) 0 else 1 }),
    )
}
