package ru.garreria.vizmi.data.model

/** Лимиты записок к поездке. */
object TripNotes {
    /**
     * Plain constants: nothing in this object checks notes against these limits.
     */
    const val MAX_PER_SIDE = 4
    const val MAX_LEN = 120
    const val COOLDOWN_SEC = 20
}
