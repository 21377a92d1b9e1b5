package ru.garreria.vizmi.ui

import ru.garreria.vizmi.AppConfig
import ru.garreria.vizmi.data.model.AdminOrder
import ru.garreria.vizmi.data.model.AdminUser
import ru.garreria.vizmi.data.model.AlertHow
import ru.garreria.vizmi.data.model.AlertWhen
import ru.garreria.vizmi.data.model.ColorPalette
import ru.garreria.vizmi.data.model.DriverPin
import ru.garreria.vizmi.data.model.DriverPlan
import ru.garreria.vizmi.data.model.GeoPointDto
import ru.garreria.vizmi.data.model.LocalPlaces
import ru.garreria.vizmi.data.model.MapFollowMode
import ru.garreria.vizmi.data.model.Place
import ru.garreria.vizmi.data.model.RideOrder
import ru.garreria.vizmi.data.model.Session

/** Единое состояние экрана — единственный источник правды для Compose. */
data class VizmiUiState(
    val session: Session = Session(),
    val nameInput: String = "",
    val phoneInput: String = "",
    val plateInput: String = "",
    val fromAddress: String = "",
    val toAddress: String = "",
    val myLat: Double = AppConfig.CITY_LAT,
    val myLng: Double = AppConfig.CITY_LNG,
    val drivers: List<DriverPin> = emptyList(),
    val places: List<Place> = LocalPlaces.all,
    val selectedFromId: Long? = null,
    val selectedToId: Long? = null,
    val pending: List<RideOrder> = emptyList(),     // водителю: входящие заказы
    val activeOrder: RideOrder? = null,             // пассажиру: текущий заказ
    val driverOnline: Boolean = false,
    val loading: Boolean = false,
    val message: String? = null,
    val demo: Boolean = AppConfig.isDemo,
    val mapCenterNonce: Int = 0,                    // bump to recenter camera
    val hasGps: Boolean = false,                    // real GPS fix received (center "me" button green)
    // role selection
    val wantPassenger: Boolean = false,
    val wantDriver: Boolean = false,
    val rolesPicked: Boolean = true,                // false until the roles have been chosen explicitly
    val loginMode: Boolean = true,                  // sign-in by e-mail+password VS registration
    val awaitingCode: Boolean = false,              // second sign-in step: confirmation code
    val emailInput: String = "",
    val passwordInput: String = "",
    val codeInput: String = "",
    val carDescInput: String = "",                  // driver: car model/color
    // structured car profile (driver)
    val carBodyInput: String = "sedan",
    val carSeatsInput: Int = 4,
    val carChildInput: Int = 0,
    val carClassInput: String = "economy",
    val showCarProfile: Boolean = false,            // driver: car profile form is open
    val selectedDriver: DriverPin? = null,          // tapped car marker → card + route to it
    val route: List<Pair<Double, Double>> = emptyList(),
    val routeEtaText: String? = null,               // ETA/distance text for the route
    val routeProgress: Float = 0f,                  // 0..1 — dots travelling the route
    val fitNonce: Int = 0,                          // bump → fit camera to show the whole route
    val selfHeading: Float = 0f,                    // bearing (deg) for directional self-marker
    val showCancelConfirm: Boolean = false,         // «Отменить заказ?» confirmation before cancel
    val pickerEpoch: Int = 0,                       // bump → remount address pickers (clears their own text)
    // settings + order history (closed orders + ratings)
    val showSettings: Boolean = false,
    val showProfile: Boolean = false,               // driver: plate+car edit screen
    val showFinishConfirm: Boolean = false,         // finish-ride confirmation
    val showReleaseConfirm: Boolean = false,        // Accept held while you haven't reached pickup → confirm re-dispatch
    val showNoShowConfirm: Boolean = false,         // passenger no-show confirmation
    val showHistory: Boolean = false,
    val showLegal: Boolean = false,                 // legal info + about the service
    val showSupport: Boolean = false,
    val showRoleSwitch: Boolean = false,
    val needDriverPlate: Boolean = false,           // driver role wanted but no plate number in the profile
    val history: List<RideOrder> = emptyList(),
    val rateOrder: RideOrder? = null,               // non-null → show the rating sheet
    // passenger: free-text wish
    val wishInput: String = "",
    // structured criteria, "" / 0 = any
    val wantBody: String = "",
    val wantClass: String = "",
    val wantSeats: Int = 0,
    val wantChild: Int = 0,
    val wantFare: Int = 0,                          // fare upper limit

    // fare hint in rubles; 0 = not loaded
    val fareHintRub: Int = 0,

    // history: origin/destination of the order replayed on the map
    val replayFrom: GeoPointDto? = null,
    val replayTo: GeoPointDto? = null,
    // history: order whose route is previewed
    val previewRouteOrder: RideOrder? = null,
    // non-null → driver rates the passenger
    val ratePassengerOrder: RideOrder? = null,

    // settings
    val mapFollow: MapFollowMode = MapFollowMode.ROTATE,
    val darkTheme: Boolean = false,
    val palette: ColorPalette = ColorPalette.TAXI,
    val showSpeed: Boolean = true,
    val alertWhen: AlertWhen = AlertWhen.ONLINE,
    val alertHow: AlertHow = AlertHow.SOUND_AND_PUSH,
    val speedKmh: Int = 0,
    val showIntro: Boolean = false,                 // first-launch «How it works» intro
    val suppressedCallKey: String = "",
    val showSubscribe: Boolean = false,             // driver subscription plans
    val driverPlans: List<DriverPlan> = emptyList(),
    val showAdmin: Boolean = false,                 // admin panel, not visible in the menu
    val showAdminPlans: Boolean = false,            // editing tariffs
    val adminUsers: List<AdminUser> = emptyList(),
    val adminOrders: List<AdminOrder> = emptyList(),
    val adminPlans: List<DriverPlan> = emptyList(),
)
