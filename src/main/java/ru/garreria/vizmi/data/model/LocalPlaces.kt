package ru.garreria.vizmi.data.model

/**
 * Локальный список мест нашей зоны обслуживания (Полярные Зори,
 * Кандалакша, Африканда, Зашеек).
 */
object LocalPlaces {
    /**
     * Fixed ids 1 to 6; each entry gives latitude before longitude in decimal degrees.
     */
    val all: List<Place> = listOf(
        Place(1L, "Полярные Зори", 67.3658, 32.4981),
        Place(2L, "Кандалакша", 67.1569, 32.4122),
        Place(3L, "Африканда", 67.4419, 32.7721),
        Place(4L, "Зашеек", 67.3889, 32.5514),
        Place(5L, "Вокзал Кандалакша", 67.1525, 32.4095),
        Place(6L, "Вокзал Полярные Зори", 67.3700, 32.4970),
    )
}
