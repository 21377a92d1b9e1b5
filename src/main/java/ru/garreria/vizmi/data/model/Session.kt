package ru.garreria.vizmi.data.model

/** Сессия пользователя. */
data class Session(
    val userId: Long = 0,
    val token: String = "",
    val name: String = "",
    val phone: String = "",
    val role: UserRole = UserRole.NONE,
    val plate: String = "",
    val canPassenger: Boolean = false,
    val canDriver: Boolean = false,
    val email: String = "",
    val carDescription: String = "",
    val carBody: String = "sedan",
    val carSeats: Int = 4,
    val carChildSeats: Int = 0,
    val carClass: String = "economy",
    val avatarUrl: String = "",
    val carPhotoUrl: String = "",
    /** Есть оплаченная подписка водителя. */
    val driverPaid: Boolean = false,
    /** Код тарифа подписки водителя. */
    val driverPlan: String = "",
    /** До какого времени действует подписка (epoch ms). */
    val driverPaidUntilMs: Long = 0,
    /** Требуется подписка водителя. */
    val subRequired: Boolean = true,
    val debugEnded: Boolean = false,
    /** Источник платного статуса. */
    val subSource: String = "",
) {
    /**
     * Looks only at driverPaidUntilMs, not driverPaid or subRequired. The default 0 always reads
     * as inactive, and an expiry exactly equal to now already counts as ended. Pass now explicitly
     * for repeatable checks.
     */
    fun driverSubActive(now: Long = System.currentTimeMillis()): Boolean =
        driverPaidUntilMs > now
}
