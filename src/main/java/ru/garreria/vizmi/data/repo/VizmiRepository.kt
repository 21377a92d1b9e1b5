/*
 * Declares the suspending backend operations the app calls: places, order lifecycle, ratings,
 * driver pings and plans, account and profile changes, and admin tools. Every call except
 * register, verifyEmail and login takes a token. A Session comes back from verifyEmail, login and
 * the profile calls. Calls returning Unit can report failure only by throwing.
 */
package ru.garreria.vizmi.data.repo

import ru.garreria.vizmi.data.model.AdminOrder
import ru.garreria.vizmi.data.model.AdminSnapshot
import ru.garreria.vizmi.data.model.CancelResult
import ru.garreria.vizmi.data.model.DriverPin
import ru.garreria.vizmi.data.model.DriverPlan
import ru.garreria.vizmi.data.model.GeoPointDto
import ru.garreria.vizmi.data.model.OrderPrefs
import ru.garreria.vizmi.data.model.Place
import ru.garreria.vizmi.data.model.RegisterPending
import ru.garreria.vizmi.data.model.RideOrder
import ru.garreria.vizmi.data.model.Session
import ru.garreria.vizmi.data.model.SubSnapshot
import ru.garreria.vizmi.data.model.TripRating
import ru.garreria.vizmi.data.model.UserRole

interface VizmiRepository {
    suspend fun listPlaces(token: String): List<Place>
    suspend fun pendingOrders(token: String): List<RideOrder>
    suspend fun myActiveOrder(token: String): RideOrder?
    suspend fun unratedOrder(token: String): RideOrder?
    suspend fun unratedPassenger(token: String): RideOrder?
    suspend fun pingDriver(token: String, lat: Double, lng: Double, online: Boolean): SubSnapshot
    /**
     * The plan list comes paired with a SubSnapshot that may be null.
     */
    suspend fun driverPlans(token: String): Pair<List<DriverPlan>, SubSnapshot?>
    /**
     * Registration yields a RegisterPending, not a Session. A Session comes from verifyEmail.
     * plate and carDescription default to empty.
     */
    suspend fun register(
        name: String,
        phone: String,
        email: String,
        password: String,
        canPassenger: Boolean,
        canDriver: Boolean,
        plate: String = "",
        carDescription: String = ""
    ): RegisterPending

    suspend fun verifyEmail(email: String, code: String): Session

    suspend fun login(login: String, password: String): Session
    /**
     * plate defaults to empty, so callers may omit it for any role.
     */
    suspend fun setRole(token: String, role: UserRole, plate: String = ""): Session
    suspend fun updateProfile(token: String, name: String, phone: String, email: String): Session
    /**
     * kind is a free string, and jpeg is the raw image bytes.
     */
    suspend fun uploadPhoto(token: String, kind: String, jpeg: ByteArray): Session
    suspend fun updateCar(
        token: String,
        plate: String, description: String,
        body: String,
        seats: Int,
        childSeats: Int,
        carClass: String
    ): Session

    suspend fun changePassword(token: String, oldPassword: String, newPassword: String)
    suspend fun deleteAccount(token: String, password: String)
    /**
     * wish defaults to empty and prefs to a default OrderPrefs().
     */
    suspend fun createOrder(
        token: String,
        from: GeoPointDto,
        to: GeoPointDto,
        wish: String = "",
        prefs: OrderPrefs = OrderPrefs(),
    ): RideOrder

    /**
     * plate defaults to empty, as in setRole.
     */
    suspend fun acceptOrder(token: String, orderId: Long, plate: String = ""): RideOrder
    suspend fun updateOrder(token: String, orderId: Long, status: String): RideOrder
    suspend fun releaseOrder(token: String, orderId: Long)
    /**
     * Cancelling returns a CancelResult, while most order calls return the RideOrder.
     */
    suspend fun cancelOrder(token: String, orderId: Long): CancelResult
    /**
     * phone may be null. fromPassenger has no default here, unlike in sendDelayNote.
     */
    suspend fun requestCall(
        token: String,
        orderId: Long,
        phone: String?,
        fromPassenger: Boolean,
    ): RideOrder
    suspend fun sendDelayNote(
        token: String,
        orderId: Long,
        note: String,
        fromPassenger: Boolean = false,
    ): RideOrder
    /**
     * stars is nullable and comes alongside an explicit skip flag.
     */
    suspend fun ratePassenger(token: String, orderId: Long, stars: Int?, skip: Boolean): RideOrder
    suspend fun sendSupport(token: String, body: String)
    /**
     * Takes the whole TripRating plus a skip flag, and returns the order.
     */
    suspend fun rateOrder(
        token: String,
        orderId: Long,
        rating: TripRating,
        skip: Boolean
    ): RideOrder

    suspend fun markNoShow(token: String, orderId: Long)
    suspend fun tripHistory(token: String): List<RideOrder>
    suspend fun nearbyDrivers(token: String, lat: Double, lng: Double): List<DriverPin>
    suspend fun adminUnlock(token: String, password: String)
    suspend fun adminUsers(token: String): AdminSnapshot
    suspend fun adminOrders(token: String): List<AdminOrder>
    suspend fun adminUserSub(token: String, userId: Long, planId: String)
    suspend fun adminDeleteUser(token: String, userId: Long)
    suspend fun adminDeleteOrder(token: String, orderId: Long)
    /**
     * Returns a Boolean, separate from the requested value.
     */
    suspend fun adminSetSubRequired(token: String, required: Boolean): Boolean
    /**
     * Returns an Int rather than echoing the flag.
     */
    suspend fun adminSetDebugEnded(token: String, ended: Boolean): Int
    suspend fun adminResetSubs(token: String)
    /**
     * Returns a plan list alongside the one that was sent.
     */
    suspend fun adminSavePlans(token: String, plans: List<DriverPlan>): List<DriverPlan>
}
