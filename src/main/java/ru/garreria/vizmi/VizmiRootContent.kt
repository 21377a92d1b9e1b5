/*
 * Renders the app's whole root UI from one observed VizmiUiState. A single `when` picks one
 * full-screen screen, then a snackbar layer and an optional role-switch dialog are drawn on top.
 * Each screen gets the current state and callbacks that only forward user actions to
 * VizmiViewModel methods. When the view model changes state, this function recomposes and may pick
 * another branch. Branch order is the navigation priority: intro first, then the signed-out
 * screens, then the full-screen overlays, then the plate, role, passenger and driver screens.
 */
package ru.garreria.vizmi

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.garreria.vizmi.data.model.AlertHow
import ru.garreria.vizmi.data.model.AlertWhen
import ru.garreria.vizmi.data.model.ColorPalette
import ru.garreria.vizmi.data.model.DriverPin
import ru.garreria.vizmi.data.model.DriverPlan
import ru.garreria.vizmi.data.model.MapFollowMode
import ru.garreria.vizmi.data.model.RideOrder
import ru.garreria.vizmi.data.model.TripRating
import ru.garreria.vizmi.data.model.UserRole
import ru.garreria.vizmi.ui.VizmiUiState
import ru.garreria.vizmi.ui.VizmiViewModel
import ru.garreria.vizmi.ui.screens.AdminScreen
import ru.garreria.vizmi.ui.screens.AdminPlansScreen
import ru.garreria.vizmi.ui.screens.IntroScreen
import ru.garreria.vizmi.ui.screens.LoginScreen
import ru.garreria.vizmi.ui.screens.RegisterScreen
import ru.garreria.vizmi.ui.screens.SubscribeScreen
import ru.garreria.vizmi.ui.screens.SettingsScreen
import ru.garreria.vizmi.ui.screens.ProfileScreen
import ru.garreria.vizmi.ui.screens.CarProfileScreen
import ru.garreria.vizmi.ui.screens.HistoryScreen
import ru.garreria.vizmi.ui.screens.LegalScreen
import ru.garreria.vizmi.ui.screens.SupportScreen
import ru.garreria.vizmi.ui.screens.DriverPlateScreen
import ru.garreria.vizmi.ui.screens.RoleScreen
import ru.garreria.vizmi.ui.screens.PassengerScreen
import ru.garreria.vizmi.ui.screens.DriverScreen
import ru.garreria.vizmi.ui.screens.VerifyScreen
import ru.garreria.vizmi.ui.screens.AppSnackbar
import ru.garreria.vizmi.ui.screens.RoleSwitchDialog
import kotlin.text.isBlank

/**
 * Takes the State holder rather than a snapshot and reads state.value in every condition and
 * argument, so any new VizmiUiState recomposes this function and re-runs the branch choice. Each
 * callback is wrapped in remember(vm), so a screen receives the same lambda instance on each
 * recomposition while vm is the same object. A different vm creates new lambdas.
 */
@Composable
internal fun VizmiRootContent(vm: VizmiViewModel, state: State<VizmiUiState>) {
    // Box draws its children in order: the chosen screen at the bottom, the snackbar layer over
    // it, and the role-switch dialog last. TopStart applies only to the screen, because the
    // snackbar layer sets its own alignment.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The first true condition wins, so the order decides what is shown. For example, a
        // signed-in user with both showSettings and showProfile set sees Settings, because that
        // branch comes first. With showAdmin and showAdminPlans both set, AdminPlansScreen is
        // taken before AdminScreen. Any set full-screen flag is shown instead of the plate, role,
        // passenger or driver screen. In History, the ride-again and take-destination callbacks
        // are passed only for the passenger role and are null otherwise. Take-destination calls
        // pickHistoryDest and then closeHistory.
        when {
            // showIntro is tested before the token, so the intro covers signed-out and signed-in
            // screens alike. This includes the case where the passenger or driver screen reopens
            // it through openIntro. finishIntro is the only callback it gets.
            state.value.showIntro -> IntroScreen(remember(vm) { { vm.finishIntro() } })
            // Ввод кода подтверждения, пока нет токена.
            state.value.session.token.isBlank() && state.value.awaitingCode -> VerifyScreen(
                state = state.value,
                onCodeChange = remember(vm) { { v: String -> vm.onCode(v) } },
                onVerify = remember(vm) { { vm.verifyEmail() } },
            )
            // A blank token with awaitingCode false and loginMode true shows login. Its onRegister
            // calls openRegister, and the registration screen's onLogin calls openLogin. Email and
            // password edits on both forms go to the same onEmail and onPassword setters.
            state.value.session.token.isBlank() && state.value.loginMode -> LoginScreen(
                state = state.value,
                onEmailChange = remember(vm) { { v: String -> vm.onEmail(v) } },
                onPasswordChange = remember(vm) { { v: String -> vm.onPassword(v) } },
                onLogin = remember(vm) { { vm.login() } },
                onRegister = remember(vm) { { vm.openRegister() } },
            )
            // With a blank token and neither flag above set, registration is the fallback screen.
            // It collects the passenger and driver wishes and the plate. Plate edits go to
            // onPlate, the same setter the car profile and driver plate screens use later.
            state.value.session.token.isBlank() -> RegisterScreen(
                state = state.value,
                onWantPassenger = remember(vm) { { v: Boolean -> vm.onWantPassenger(v) } },
                onWantDriver = remember(vm) { { v: Boolean -> vm.onWantDriver(v) } },
                onNameChange = remember(vm) { { v: String -> vm.onName(v) } },
                onPhoneChange = remember(vm) { { v: String -> vm.onPhone(v) } },
                onEmailChange = remember(vm) { { v: String -> vm.onEmail(v) } },
                onPasswordChange = remember(vm) { { v: String -> vm.onPassword(v) } },
                onPlateChange = remember(vm) { { v: String -> vm.onPlate(v) } },
                onSubmit = remember(vm) { { vm.register() } },
                onLogin = remember(vm) { { vm.openLogin() } },
            )
            // Экран оплаты — на весь экран вместо основного контента.
            state.value.session.token.isNotBlank() && state.value.showSubscribe -> SubscribeScreen(
                state = state.value,
                onBack = remember(vm) { { vm.closeSubscribe() } },
            )
            // Экран тарифов админа — на весь экран.
            state.value.session.token.isNotBlank() && state.value.showAdmin && state.value.showAdminPlans -> AdminPlansScreen(
                state = state.value,
                onBack = remember(vm) { { vm.closeAdminPlans() } },
                onSavePlans = remember(vm) { { plans: List<DriverPlan> -> vm.saveAdminPlans(plans) } },
            )
            // Панель управления — на весь экран, до настроек/главного экрана.
            state.value.session.token.isNotBlank() && state.value.showAdmin -> AdminScreen(
                state = state.value,
                onBack = remember(vm) { { vm.closeAdmin() } },
                onGrant = remember(vm) { { id: Long, planId: String -> vm.adminGrant(id, planId) } },
                onResetAll = remember(vm) { { vm.adminResetAllSubs() } },
                onRefresh = remember(vm) { { vm.refreshAdmin() } },
                onSetDebugEnded = remember(vm) { { v: Boolean -> vm.setDebugEnded(v) } },
                onOpenPlans = remember(vm) { { vm.openAdminPlans() } },
                onDeleteUser = remember(vm) { { id: Long -> vm.adminDeleteUser(id) } },
                onDeleteOrder = remember(vm) { { id: Long -> vm.adminDeleteOrder(id) } },
            )
            // Настройки — на весь экран, до роли.
            state.value.session.token.isNotBlank() && state.value.showSettings -> SettingsScreen(
                state = state.value,
                onBack = remember(vm) { { vm.closeSettings() } },
                onMapFollow = remember(vm) { { v: MapFollowMode -> vm.setMapFollow(v) } },
                onDarkTheme = remember(vm) { { v: Boolean -> vm.setDarkTheme(v) } },
                onPalette = remember(vm) { { v: ColorPalette -> vm.setPalette(v) } },
                onShowSpeed = remember(vm) { { v: Boolean -> vm.setShowSpeed(v) } },
                onAlertWhen = remember(vm) { { v: AlertWhen -> vm.setAlertWhen(v) } },
                onAlertHow = remember(vm) { { v: AlertHow -> vm.setAlertHow(v) } },
                onUnlockAdmin = remember(vm) { { code: String -> vm.unlockAdmin(code) } },
            )
            // Профиль — на весь экран; фото загружается как «avatar».
            state.value.session.token.isNotBlank() && state.value.showProfile -> ProfileScreen(
                state = state.value,
                onNameChange = remember(vm) { { v: String -> vm.onName(v) } },
                onPhoneChange = remember(vm) { { v: String -> vm.onPhone(v) } },
                onEmailChange = remember(vm) { { v: String -> vm.onEmail(v) } },
                onSave = remember(vm) { { vm.saveProfile() } },
                onBack = remember(vm) { { vm.closeProfile() } },
                onPhoto = remember(vm) { { bytes: ByteArray -> vm.uploadPhoto("avatar", bytes) } },
                onChangePassword = remember(vm) { { old: String, new: String -> vm.changePassword(old, new) } },
                onDeleteAccount = remember(vm) { { password: String -> vm.deleteAccount(password) } },
            )
            // Машина — на весь экран; фото загружается как «car».
            state.value.session.token.isNotBlank() && state.value.showCarProfile -> CarProfileScreen(
                state = state.value,
                onPlateChange = remember(vm) { { v: String -> vm.onPlate(v) } },
                onDescChange = remember(vm) { { v: String -> vm.onCarDesc(v) } },
                onBodyChange = remember(vm) { { v: String -> vm.onCarBody(v) } },
                onSeatsChange = remember(vm) { { v: Int -> vm.onCarSeats(v) } },
                onChildChange = remember(vm) { { v: Int -> vm.onCarChild(v) } },
                onClassChange = remember(vm) { { v: String -> vm.onCarClass(v) } },
                onSave = remember(vm) { { vm.saveCar() } },
                onBack = remember(vm) { { vm.closeCarProfile() } },
                onPhoto = remember(vm) { { bytes: ByteArray -> vm.uploadPhoto("car", bytes) } },
            )
            // История — на весь экран, до роли; действие по поездке только для пассажира.
            state.value.session.token.isNotBlank() && state.value.showHistory -> HistoryScreen(
                state = state.value,
                onBack = remember(vm) { { vm.closeHistory() } },
                onRideAgain = if (state.value.session.role == UserRole.PASSENGER) remember(vm) { { o: RideOrder -> vm.rideAgain(o) } } else null,
                onTakeDest = if (state.value.session.role == UserRole.PASSENGER) remember(vm) { { o: RideOrder -> vm.pickHistoryDest(o); vm.closeHistory() } } else null,
            )
            // Правовые документы — на весь экран, до роли.
            state.value.session.token.isNotBlank() && state.value.showLegal -> LegalScreen(
                onBack = remember(vm) { { vm.closeLegal() } },
                onSupport = remember(vm) { { vm.openSupport() } },
            )
            // Поддержка — на весь экран, до роли.
            state.value.session.token.isNotBlank() && state.value.showSupport -> SupportScreen(
                state = state.value,
                onBack = remember(vm) { { vm.closeSupport() } },
                onSend = remember(vm) { { text: String, onDone: () -> Unit -> vm.submitSupport(text, onDone) } },
            )
            // Номер автомобиля для водителя — до основного интерфейса.
            state.value.session.token.isNotBlank() && state.value.needDriverPlate -> DriverPlateScreen(
                state = state.value,
                onPlateChange = remember(vm) { { v: String -> vm.onPlate(v) } },
                onConfirm = remember(vm) { { vm.chooseRole(UserRole.DRIVER) } },
                onBack = remember(vm) { { vm.cancelDriverPlate() } },
            )
            // Reached only when the user is signed in, no full-screen flag is set and
            // needDriverPlate is false. Choosing driver here calls chooseRole(UserRole.DRIVER),
            // the same call that DriverPlateScreen makes on confirm.
            state.value.session.role == UserRole.NONE -> RoleScreen(
                state = state.value,
                onPassenger = remember(vm) { { vm.chooseRole(UserRole.PASSENGER) } },
                onDriver = remember(vm) { { vm.chooseRole(UserRole.DRIVER) } },
                onLogout = remember(vm) { { vm.logout() } },
            )
            // Any role other than NONE and PASSENGER falls to the else branch, so DRIVER and any
            // other UserRole value get DriverScreen. On both screens, confirm callbacks call the
            // dismiss method first and then the action, for example dismissCancel and then
            // cancelOrder. The driver's arrived, start and confirmed-finish actions all call
            // advanceOrder, so the view model decides which step it takes, not the button pressed.
            // The passenger's center action passes true to centerOnMe, while the driver's uses the
            // default argument. onSwitchRole is a lambda only when the session has both
            // canPassenger and canDriver, and null otherwise.
            state.value.session.role == UserRole.PASSENGER -> PassengerScreen(
                state = state.value,
                onFromChange = remember(vm) { { v: String -> vm.onFrom(v) } },
                onToChange = remember(vm) { { v: String -> vm.onTo(v) } },
                onPickFrom = remember(vm) { { id: Long -> vm.selectFrom(id) } },
                onPickTo = remember(vm) { { id: Long -> vm.selectTo(id) } },
                onClearFrom = remember(vm) { { vm.clearFrom() } },
                onClearTo = remember(vm) { { vm.clearTo() } },
                onUseMyLocation = remember(vm) { { vm.useMyLocationAsFrom() } },
                onCommentChange = remember(vm) { { v: String -> vm.onWish(v) } },
                onWantBody = remember(vm) { { v: String -> vm.onWantBody(v) } },
                onTariffSelect = remember(vm) { { v: String -> vm.onWantClass(v) } },
                onWantSeats = remember(vm) { { v: Int -> vm.onWantSeats(v) } },
                onWantChild = remember(vm) { { v: Int -> vm.onWantChild(v) } },
                onWantFare = remember(vm) { { v: String -> vm.onWantFare(v) } },
                onOrder = remember(vm) { { vm.createOrder() } },
                onCancel = remember(vm) { { vm.askCancel() } },
                onConfirmCancel = remember(vm) { { vm.dismissCancel(); vm.cancelOrder() } },
                onDismissCancel = remember(vm) { { vm.dismissCancel() } },
                onSendMessage = remember(vm) { { v: String -> vm.sendDelayNote(v) } },
                onCall = remember(vm) { { vm.requestCall() } },
                onDismissIncomingCall = remember(vm) { { vm.dismissIncomingCall() } },
                onSelectDriver = remember(vm) { { pin: DriverPin -> vm.selectDriver(pin) } },
                onDismissDriver = remember(vm) { { vm.dismissDriver() } },
                onRate = remember(vm) { { rating: TripRating -> vm.submitRating(rating) } },
                onSkipReview = remember(vm) { { vm.skipRating() } },
                // Смена роли доступна только тем, кто может быть и пассажиром, и водителем.
                onSwitchRole = if (state.value.session.canPassenger && state.value.session.canDriver) remember(vm) { { vm.askSwitchRole() } } else null,
                onSettings = remember(vm) { { vm.openSettings() } },
                onProfile = remember(vm) { { vm.openProfile() } },
                onCenter = remember(vm) { { vm.centerOnMe(true) } },
                onHistory = remember(vm) { { vm.openHistory() } },
                onSupport = remember(vm) { { vm.openSupport() } },
                onLegal = remember(vm) { { vm.openLegal() } },
                onLogout = remember(vm) { { vm.logout() } },
                onSubscribe = remember(vm) { { vm.openSubscribe() } },
                onIntro = remember(vm) { { vm.openIntro() } },
            )
            else -> DriverScreen(
                state = state.value,
                onGoOnline = remember(vm) { { vm.setOnline(true) } },
                onGoOffline = remember(vm) { { vm.setOnline(false) } },
                onOrderClick = remember(vm) { { o: RideOrder -> vm.previewPendingRoute(o) } },
                onAccept = remember(vm) { { id: Long -> vm.accept(id) } },
                onArrived = remember(vm) { { vm.advanceOrder() } },
                onStart = remember(vm) { { vm.advanceOrder() } },
                onFinish = remember(vm) { { vm.askFinishTrip() } },
                onConfirmFinish = remember(vm) { { vm.dismissFinishTrip(); vm.advanceOrder() } },
                onDismissFinish = remember(vm) { { vm.dismissFinishTrip() } },
                onCancelTrip = remember(vm) { { vm.askReleaseOrder() } },
                onConfirmRelease = remember(vm) { { vm.dismissReleaseOrder(); vm.releaseOrder() } },
                onDismissRelease = remember(vm) { { vm.dismissReleaseOrder() } },
                onNoShow = remember(vm) { { vm.askNoShow() } },
                onConfirmNoShow = remember(vm) { { vm.dismissNoShow(); vm.markNoShow() } },
                onDismissNoShow = remember(vm) { { vm.dismissNoShow() } },
                onChatSend = remember(vm) { { v: String -> vm.sendDelayNote(v) } },
                onCall = remember(vm) { { vm.requestCall() } },
                onDismissIncomingCall = remember(vm) { { vm.dismissIncomingCall() } },
                onRatePassenger = remember(vm) { { stars: Int -> vm.submitPassengerRating(stars) } },
                onSkipPassengerRating = remember(vm) { { vm.skipPassengerRating() } },
                // Смена роли доступна только тем, кто может быть и пассажиром, и водителем.
                onSwitchRole = if (state.value.session.canPassenger && state.value.session.canDriver) remember(vm) { { vm.askSwitchRole() } } else null,
                onCenter = remember(vm) { { vm.centerOnMe() } },
                onSettings = remember(vm) { { vm.openSettings() } },
                onProfile = remember(vm) { { vm.openProfile() } },
                onCarProfile = remember(vm) { { vm.openCarProfile() } },
                onHistory = remember(vm) { { vm.openHistory() } },
                onSupport = remember(vm) { { vm.openSupport() } },
                onLegal = remember(vm) { { vm.openLegal() } },
                onLogout = remember(vm) { { vm.logout() } },
                onSubscribe = remember(vm) { { vm.openSubscribe() } },
                onIntro = remember(vm) { { vm.openIntro() } },
            )
        }
        // Снекбар как оверлей, внизу по центру поверх контента.
        Box(Modifier.fillMaxSize().navigationBarsPadding(), contentAlignment = Alignment.BottomCenter) {
            // Sits in its own full-size layer padded by the navigation bars. It therefore shows at
            // the bottom center, above the system bar, over every screen, whether signed in or
            // not. What it shows comes from the state, and dismissing it calls consumeMessage.
            AppSnackbar(state = state.value, onDismiss = remember(vm) { { vm.consumeMessage() } })
        }
        // Диалог «Сменить роль» — только для уже авторизованных.
        if (state.value.session.token.isNotBlank() && state.value.showRoleSwitch) {
            // Drawn outside the `when` and last, so it overlays whichever screen is selected and
            // the snackbar too. It is opened through askSwitchRole from the passenger or driver
            // screen and receives the current role. The picked role goes to confirmSwitchRole, and
            // dismissing calls dismissSwitchRole.
            RoleSwitchDialog(
                role = state.value.session.role,
                onPick = remember(vm) { { r: UserRole -> vm.confirmSwitchRole(r) } },
                onDismiss = remember(vm) { { vm.dismissSwitchRole() } },
            )
        }
    }
}
