/*
 * Supplies a built-in list of three driver plans with Russian names, terms and descriptions.
 */
package ru.garreria.vizmi.data.model

object DriverPlans {
    /**
     * Plans run from shortest to longest, and each hours value matches its term: 24, 168 = 7 × 24,
     * and 720 = 30 × 24. Every price is 0, while oldPrice rises from 150 to 500 to 1500.
     */
    val fallback = listOf(
        DriverPlan(
            id = "trial",
            name = "Тест-драйв",
            hours = 24,
            term = "1 день (24 часа)",
            description = "Отличный вариант, чтобы попробовать сервис или выйти на линию на одну смену.",
            price = 0,
            oldPrice = 150
        ),
        DriverPlan(
            id = "week",
            name = "Неделя подработки",
            hours = 168,
            term = "7 дней",
            description = "Семь дней доступа к заказам. Выходите когда удобно: после работы, в выходные или хоть каждый день.",
            price = 0,
            oldPrice = 500
        ),
        DriverPlan(
            id = "month",
            name = "Профи (Месяц)",
            hours = 720,
            term = "30 дней",
            description = "Полный безлимит на заказы для тех, кто занимается извозом профессионально.",
            price = 0,
            oldPrice = 1500
        )
    )
}
