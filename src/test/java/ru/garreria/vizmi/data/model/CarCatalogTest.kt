/*
 * Checks CarCatalog.mismatchHints, which lists in Russian each order requirement that the driver's
 * car fails to meet.
 */
package ru.garreria.vizmi.data.model

import org.junit.Assert.assertEquals
import org.junit.Test

class CarCatalogTest {
    // The driver's car: sedan, comfort, 4 seats, 1 child seat.
    private fun hints(body: String = "", carClass: String = "", seats: Int = 0, child: Int = 0) =
        CarCatalog.mismatchHints(body, carClass, seats, child, "sedan", "comfort", 4, 1)

    @Test
    fun bodyMustMatchExactlyAndBlankIsAny() {
        // Only a body that differs from the car's is reported. A matching or blank body gives no
        // hint.
        assertEquals(listOf("кузов Универсал"), hints(body = "wagon"))
        assertEquals(emptyList<String>(), hints(body = "sedan"))
        assertEquals(emptyList<String>(), hints())
    }

    @Test
    fun classIsAMinimum() {
        // Class works as a minimum: business asks more than comfort, economy asks less.
        assertEquals(listOf("класс Бизнес"), hints(carClass = "business"))
        assertEquals(emptyList<String>(), hints(carClass = "economy"))
    }

    @Test
    fun seatsAndChildSeatsAreMinimums() {
        assertEquals(listOf("5 мест", "2 кресл."), hints(seats = 5, child = 2))
        // An order for 3 seats and 1 child seat fits a car that has 4 seats and 1 child seat.
        assertEquals(emptyList<String>(), hints(seats = 3, child = 1))
    }
}
