/*
 * Checks how AddressFormat handles comma-separated addresses whose city is either the first or the
 * last part.
 */
package ru.garreria.vizmi.data.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AddressFormatTest {
    @Test
    fun cityFirstPutsTheCityFirst() {
        // A trailing city moves to the front. A city already first stays where it is, and an
        // address with no city part is returned unchanged.
        assertEquals("Казань, ул. Чехова, д. 3", AddressFormat.cityFirst("ул. Чехова, д. 3, Казань"))
        assertEquals("Казань, ул. Пушкина, д. 7", AddressFormat.cityFirst("Казань, ул. Пушкина, д. 7"))
        assertEquals("ул. Ленина, 5", AddressFormat.cityFirst("ул. Ленина, 5"))
    }

    @Test
    fun stripCityRemovesOnlyThatCity() {
        // City matching ignores case. A different city is left in place.
        assertEquals("Хакимова", AddressFormat.stripCity("Казань, Хакимова", "казань"))
        assertEquals("ул. Ленина, д. 1", AddressFormat.stripCity("ул. Ленина, д. 1, Казань", "Казань"))
        assertEquals("Москва, ул. Ленина", AddressFormat.stripCity("Москва, ул. Ленина", "Казань"))
    }

    @Test
    fun sharedCityOnlyForOneCity() {
        // Both addresses must name the same city, ignoring case. The spelling from the first
        // address is returned.
        assertEquals("Казань", AddressFormat.sharedCity("Казань, ул. Пушкина", "ул. Ленина, д. 2, казань"))
        assertNull(AddressFormat.sharedCity("Казань, ул. Пушкина", "Москва, ул. Ленина"))
    }
}
