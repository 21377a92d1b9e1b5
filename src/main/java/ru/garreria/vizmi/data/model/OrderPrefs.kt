package ru.garreria.vizmi.data.model

/** Параметры заказа, выбранные клиентом: кузов, класс, места, детские кресла, тариф. */
data class OrderPrefs(
    val body: String = "",
    val carClass: String = "",
    val seats: Int = 0,
    val childSeats: Int = 0,
    val fare: Int = 0,
)
