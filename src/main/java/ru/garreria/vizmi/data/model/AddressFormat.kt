package ru.garreria.vizmi.data.model

/**
 * Единый формат адреса: ГОРОД первым, потом улица и дом.
 * «Казань, ул. Петербургская, д. 3» — а не «ул. Петербургская, д. 3, Казань».
 *
 * Исходные строки бывают в двух формах:
 *  - город в конце: «ул. Петербургская, д.3/25, Казань»;
 *  - строка с уже проставленным городом: «Казань, ул. Пушкина, д. 7».
 * parse() разбирает обе и отдаёт (город, улица).
 */
object AddressFormat {

    data class Parts(val city: String?, val street: String)

    fun parse(raw: String): Parts {
        /**
         * Empty segments from doubled or trailing commas are dropped before counting.
         */
        val parts = raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        /**
         * A blank or comma-only input keeps the trimmed raw text as the street, e.g. " , " gives
         * street ",".
         */
        if (parts.isEmpty()) return Parts(null, raw.trim())
        if (parts.size == 1) return Parts(null, parts[0])

        /**
         * Example: for «ул. Петербургская, д.3/25, Казань» the first part is a street and the last
         * is not, so the city is «Казань».
         */
        val firstLooksLikeStreet = looksLikeStreet(parts.first())
        val lastLooksLikeStreet = looksLikeStreet(parts.last())

        return when {
            // Город замыкает строку: «…, Казань» — вывернуть.
            firstLooksLikeStreet && !lastLooksLikeStreet ->
                Parts(parts.last(), parts.dropLast(1).joinToString(", "))
            // Первая часть — не улица: считаем её городом («Город, улица, дом»).
            !firstLooksLikeStreet ->
                Parts(parts.first(), parts.drop(1).joinToString(", "))
            else -> Parts(null, parts.joinToString(", "))
        }
    }

    /** «Казань, ул. Петербургская, д. 3/25» — город первым, дальше как написано. */
    fun cityFirst(raw: String): String {
        val p = parse(raw)
        // Street is blank only for blank input, so this returns "".
        if (p.street.isBlank()) return p.city ?: ""
        return if (p.city.isNullOrBlank()) p.street else "${p.city}, ${p.street}"
    }

    /** Только улица и дом, без города. */
    fun streetLine(raw: String): String = parse(raw).street.ifBlank { raw.trim() }

    /**
     * A blank city is reported as null.
     */
    fun cityOf(raw: String): String? = parse(raw).city?.takeIf { it.isNotBlank() }

    /** Убирает совпадающий с [city] город из адреса:
     *  «Казань, Хакимова» при городе «Казань» → «Хакимова». */
    fun stripCity(raw: String, city: String): String {
        val p = parse(raw)
        // equals() on a null city is false, so addresses without a parsed city fall through to the
        // prefix check.
        if (p.city.equals(city, ignoreCase = true)) return p.street
        // Handles raw text that starts with "city," when parse() chose no city or another one.
        val needle = "$city,"
        if (raw.trim().startsWith(needle, ignoreCase = true)) {
            return raw.trim().substring(needle.length).trim()
        }
        return raw.trim()
    }

    /** Общий город адресов, если он у всех один; иначе null. */
    fun sharedCity(vararg addresses: String): String? =
        addresses.mapNotNull { cityOf(it) }
            .distinctBy { it.lowercase() }
            .singleOrNull()

    private val streetMarkers = listOf(
        "ул.", "ул ", "улица ", "пр.", "пр ", "проспект ", "пер.", "пер ",
        "переулок ", "ш.", "шоссе ", "пл.", "площадь ", "наб.", "бульвар ",
        "б-р", "проезд "
    )

    private fun looksLikeStreet(part: String): Boolean {
        // Lowercased first, because the markers are lowercase and match only at the start of a
        // segment.
        val p = part.lowercase().trim()
        if (p.startsWith("д.") || p.startsWith("д ")) return true
        // Covers house numbers without a space or dot, e.g. «д5» or «д.5к2», and a bare «5».
        if (p.matches(Regex("(д\\.?\\s*)?\\d+.*"))) return true
        return streetMarkers.any { p.startsWith(it) }
    }
}
