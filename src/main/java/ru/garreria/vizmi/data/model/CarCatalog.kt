/*
 * Fixed code-to-label tables for car body, class, seat count and child-seat count, plus lookup and
 * matching helpers. The base lists hold the concrete options, while the *Choices lists put a blank
 * or "0" code first to stand for "any". The label helpers and mismatchHints treat such a blank or
 * non-positive value as no requirement. mismatchHints checks an order's wanted values against a
 * car: the body must match exactly, the class is compared by rank so a higher class also fits, and
 * seats and child seats need at least the wanted count.
 */
package ru.garreria.vizmi.data.model

/** Справочники кузов / класс / места. */
object CarCatalog {
    val bodies: List<Pair<String, String>> = listOf(
        "sedan" to "Седан",
        "hatchback" to "Хэтчбек",
        "wagon" to "Универсал",
        "minivan" to "Минивэн",
        "suv" to "Внедорожник",
    )
    val classes: List<Pair<String, String>> = listOf(
        "economy" to "Эконом",
        "comfort" to "Комфорт",
        "business" to "Бизнес",
    )

    val seatOptions: List<Pair<String, String>> =
        (1..8).map { it.toString() to "$it мест" }
    val childOptions: List<Pair<String, String>> =
        (0..4).map { it.toString() to if (it == 0) "Нет кресел" else "$it кресл." }

    // пассажир: с опцией «любой / любое»
    val bodyChoices: List<Pair<String, String>> = listOf("" to "Любой") + bodies
    val classChoices: List<Pair<String, String>> = listOf("" to "Любой") + classes
    val seatChoices: List<Pair<String, String>> = listOf("0" to "Любое") + seatOptions
    val childChoices: List<Pair<String, String>> = childOptions

    /**
     * A non-blank code missing from the table is returned unchanged; a blank code yields Любой.
     */
    fun bodyLabel(code: String): String =
        bodies.firstOrNull { it.first == code }?.second ?: code.ifBlank { "Любой" }

    fun classLabel(code: String): String =
        classes.firstOrNull { it.first == code }?.second ?: code.ifBlank { "Любой" }

    fun seatsChip(n: Int) = if (n <= 0) "Места" else "$n"
    fun childChip(n: Int) = if (n <= 0) "0" else "$n"

    fun seatsWantLabel(n: Int) = if (n <= 0) "Любое" else "$n мест"
    fun childWantLabel(n: Int) = if (n <= 0) "Не нужны" else "$n кресл."

    // --- сопоставление заказ ↔ машина водителя ---

    fun classRank(code: String): Int = when (code) {
        "economy" -> 1
        "comfort" -> 2
        "business" -> 3
        else -> 0
    }

    /**
     * Список причин «не твоя машина». Пусто → подходит.
     */
    fun mismatchHints(
        wantBody: String,
        wantClass: String,
        wantSeats: Int,
        wantChild: Int,
        carBody: String,
        carClass: String,
        carSeats: Int,
        carChild: Int,
    ): List<String> {
        val out = mutableListOf<String>()
        if (wantBody.isNotBlank() && wantBody != carBody)
            out.add("кузов ${bodyLabel(wantBody)}")
        if (wantClass.isNotBlank()) {
            // Unknown codes rank 0: a wanted comfort (2) against a car in economy (1) adds a hint,
            // but a car in business (3) passes.
            if (classRank(carClass) < classRank(wantClass))
                out.add("класс ${classLabel(wantClass)}")
        }
        if (wantSeats > 0 && carSeats < wantSeats)
            out.add("$wantSeats мест")
        if (wantChild > 0 && carChild < wantChild)
            out.add("$wantChild кресл.")
        return out
    }
}
