package ru.garreria.vizmi

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
 * Root screen switcher. Each read of state.value here subscribes this composable, so any change to
 * VizmiUiState re-runs the whole when and picks a screen again. Every callback is wrapped in
 * remember(vm), so while vm stays the same, each recomposition hands children the same lambda
 * instance rather than a fresh one. A new vm rebuilds all of them.
 */
@Composable
internal fun VizmiRootContent(vm: VizmiViewModel, state: State<VizmiUiState>) {
    // Children of this Box are drawn in declaration order. The screen picked by the when comes
    // first, then the snackbar layer and the role dialog, so the later two stack above whichever
    // screen is showing.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Branches are tried in order and only the first true one renders, so the order sets
        // priority. Intro wins over everything, then the three blank-token screens. Every later
        // branch is therefore reached only with a non-blank token. The full-screen pages come
        // before needDriverPlate and the role dispatch, so they replace the main screen while
        // their flag is set. When several flags are true at once, the earliest branch wins:
        // showAdmin plus showSettings gives AdminScreen. Moving a branch changes which screen the
        // user sees in that case.
        when {
            // Intro is checked before the token, so it shows even for a user who already has a
            // session.
            state.value.showIntro -> IntroScreen(remember(vm) { { vm.onIntroContinue() } })
            // Ввод кода подтверждения, пока нет токена.
            state.value.session.token.isBlank() && state.value.awaitingCode -> VerifyScreen(
                state = state.value,
                onCodeChange = remember(vm) { { v: String -> vm.onVerifyCode(v) } },
                onVerify = remember(vm) { { vm.onVerifyResend() } },
                onBack = remember(vm) { { vm.onVerifyBack() } },
            )
            // awaitingCode is checked one branch earlier, so the code entry screen wins over the
            // login form even if loginMode is still set.
            state.value.session.token.isBlank() && state.value.loginMode -> LoginScreen(
                state = state.value,
                onPhoneChange = remember(vm) { { v: String -> vm.onLoginPhone(v) } },
                onCodeChange = remember(vm) { { v: String -> vm.onLoginCode(v) } },
                onLogin = remember(vm) { { vm.onLoginSubmit() } },
                onRegister = remember(vm) { { vm.onLoginSwitch() } },
            )
            // Any other state without a token falls through to registration, which makes it the
            // default unauthenticated screen.
            state.value.session.token.isBlank() -> RegisterScreen(
                state = state.value,
                onNameChange = remember(vm) { { v: String -> vm.onRegName(v) } },
                onPhoneChange = remember(vm) { { v: String -> vm.onRegPhone(v) } },
                onCityChange = remember(vm) { { v: String -> vm.onRegCity(v) } },
                onPlateChange = remember(vm) { { v: String -> vm.onRegPlate(v) } },
                onTerms = remember(vm) { { v: Boolean -> vm.onRegTerms(v) } },
                onPrivacy = remember(vm) { { v: Boolean -> vm.onRegPrivacy(v) } },
                onSubmit = remember(vm) { { vm.onRegSubmit() } },
                onLogin = remember(vm) { { vm.onRegBack() } },
            )
            // Экран оплаты — на весь экран вместо основного контента.
            state.value.session.token.isNotBlank() && state.value.showSubscribe -> SubscribeScreen(
                state = state.value,
                onBuy = remember(vm) { { vm.onSubscribe() } },
            )
            // Экран тарифов админа — на весь экран.
            state.value.session.token.isNotBlank() && state.value.showAdmin && state.value.showAdminPlans -> AdminPlansScreen(
                state = state.value,
                onBack = remember(vm) { { vm.onAdminPlansBack() } },
                onEdit = remember(vm) { { id: String -> vm.onAdminPlanEdit(id) } },
            )
            // Панель управления — на весь экран, до настроек/главного экрана.
            state.value.session.token.isNotBlank() && state.value.showAdmin -> AdminScreen(
                state = state.value,
                onBack = remember(vm) { { vm.onAdminBack() } },
                onDriverDecision = remember(vm) { { id: String, approve: Boolean -> vm.onAdminDriverDecision(id, approve) } },
                onRefresh = remember(vm) { { vm.onAdminRefresh() } },
                onPlans = remember(vm) { { vm.onAdminOpenPlans() } },
                onCommission = remember(vm) { { v: String -> vm.onAdminComm(v) } },
                onSaveCommission = remember(vm) { { vm.onAdminSaveCommission() } },
                onDriverClick = remember(vm) { { id: String -> vm.onAdminDriverClick(id) } },
                onResetDriver = remember(vm) { { id: String -> vm.onAdminResetDriver(id) } },
            )
            // Настройки — на весь экран, до роли.
            state.value.session.token.isNotBlank() && state.value.showSettings -> SettingsScreen(
                state = state.value,
                onNameChange = remember(vm) { { v: String -> vm.onSettingsName(v) } },
                onPhoneChange = remember(vm) { { v: String -> vm.onSettingsPhone(v) } },
                onCityChange = remember(vm) { { v: String -> vm.onSettingsCity(v) } },
                onPlateChange = remember(vm) { { v: String -> vm.onSettingsPlate(v) } },
                onNotificationsChange = remember(vm) { { v: Boolean -> vm.onSettingsNotifications(v) } },
                onSoundChange = remember(vm) { { v: Boolean -> vm.onSettingsSound(v) } },
                onBack = remember(vm) { { vm.onSettingsBack() } },
                onThemeChange = remember(vm) { { v: String -> vm.onSettingsTheme(v) } },
                onLanguageChange = remember(vm) { { v: String -> vm.onSettingsLanguage(v) } },
            )
            // Профиль — на весь экран; фото загружается как «avatar».
            state.value.session.token.isNotBlank() && state.value.showProfile -> ProfileScreen(
                state = state.value,
                onNameChange = remember(vm) { { v: String -> vm.onProfileName(v) } },
                onPhoneChange = remember(vm) { { v: String -> vm.onProfilePhone(v) } },
                onCityChange = remember(vm) { { v: String -> vm.onProfileCity(v) } },
                onSave = remember(vm) { { vm.onProfileSave() } },
                onFieldChange = remember(vm) { { key: String, value: String -> vm.onProfileField(key, value) } },
                onBack = remember(vm) { { vm.onProfileBack() } },
                onPhoto = remember(vm) { { bytes: ByteArray -> vm.uploadPhoto("avatar", bytes) } },
            )
            // Машина — на весь экран; фото загружается как «car».
            state.value.session.token.isNotBlank() && state.value.showCarProfile -> CarProfileScreen(
                state = state.value,
                onBrandChange = remember(vm) { { v: String -> vm.onCarBrand(v) } },
                onModelChange = remember(vm) { { v: String -> vm.onCarModel(v) } },
                onColorChange = remember(vm) { { v: String -> vm.onCarColor(v) } },
                onPlateChange = remember(vm) { { v: String -> vm.onCarPlate(v) } },
                onYearChange = remember(vm) { { v: String -> vm.onCarYear(v) } },
                onSeatsChange = remember(vm) { { v: String -> vm.onCarSeats(v) } },
                onSave = remember(vm) { { vm.onCarSave() } },
                onBack = remember(vm) { { vm.onCarBack() } },
                onPhoto = remember(vm) { { bytes: ByteArray -> vm.uploadPhoto("car", bytes) } },
            )
            // История — на весь экран, до роли; действие по поездке только для пассажира.
            state.value.session.token.isNotBlank() && state.value.showHistory -> HistoryScreen(
                state = state.value,
                onBack = remember(vm) { { vm.onHistoryBack() } },
                onPassenger = if (state.value.session.role == UserRole.PASSENGER) remember(vm) { { id: String -> vm.onHistoryPassenger(id) } } else null,
            )
            // Правовые документы — на весь экран, до роли.
            state.value.session.token.isNotBlank() && state.value.showLegal -> LegalScreen(
                onBack = remember(vm) { { vm.onLegalBack() } },
            )
            // Поддержка — на весь экран, до роли.
            state.value.session.token.isNotBlank() && state.value.showSupport -> SupportScreen(
                state = state.value,
                onBack = remember(vm) { { vm.onSupportBack() } },
                onSend = remember(vm) { { subject: String, text: String -> vm.onSupportSend(subject, text) } },
            )
            // Номер автомобиля для водителя — до основного интерфейса.
            state.value.session.token.isNotBlank() && state.value.needDriverPlate -> DriverPlateScreen(
                state = state.value,
                onPlateChange = remember(vm) { { v: String -> vm.onPlateInput(v) } },
                onConfirm = remember(vm) { { vm.chooseRole(UserRole.DRIVER) } },
                onBack = remember(vm) { { vm.onPlateBack() } },
                onSave = remember(vm) { { vm.onPlateSave() } },
            )
            // Reached only with a token, no full-screen page open and needDriverPlate false. A
            // user with no role sees the plate screen first if needDriverPlate is set, and the
            // role chooser only after that.
            state.value.session.role == UserRole.NONE -> RoleScreen(
                state = state.value,
                onPassenger = remember(vm) { { vm.chooseRole(UserRole.PASSENGER) } },
                onDriver = remember(vm) { { vm.chooseRole(UserRole.DRIVER) } },
                onLogout = remember(vm) { { vm.onRoleBack() } },
            )
            // Only PASSENGER gets this screen. The else branch below renders DriverScreen for
            // every role that is neither NONE nor PASSENGER. onSwitchRole is null unless the
            // session allows both roles. Its remember sits inside the if, so the cached lambda is
            // dropped when the condition turns false and a new one is made when it turns true
            // again.
            state.value.session.role == UserRole.PASSENGER -> PassengerScreen(
                state = state.value,
                onFromChange = remember(vm) { { v: String -> vm.onPassengerFrom(v) } },
                onToChange = remember(vm) { { v: String -> vm.onPassengerTo(v) } },
                onCommentChange = remember(vm) { { v: String -> vm.onPassengerComment(v) } },
                onOrder = remember(vm) { { vm.onPassengerOrder() } },
                onTariffSelect = remember(vm) { { v: String -> vm.onPassengerTariff(v) } },
                onCancel = remember(vm) { { vm.onPassengerCancel() } },
                onSos = remember(vm) { { vm.onPassengerSos() } },
                onChat = remember(vm) { { vm.onPassengerChat() } },
                onCall = remember(vm) { { vm.onPassengerCall() } },
                onMenu = remember(vm) { { vm.onPassengerMenu() } },
                // Смена роли доступна только тем, кто может быть и пассажиром, и водителем.
                onSwitchRole = if (state.value.session.canPassenger && state.value.session.canDriver) remember(vm) { { vm.onOpenRoleSwitch() } } else null,
                onSettings = remember(vm) { { vm.onOpenSettings() } },
                onProfile = remember(vm) { { vm.onOpenProfile() } },
                onCenter = remember(vm) { { vm.centerOnMe(true) } },
                onHistory = remember(vm) { { vm.onOpenHistory() } },
                onSupport = remember(vm) { { vm.onOpenSupport() } },
                onRate = remember(vm) { { stars: Int -> vm.onPassengerRate(stars) } },
                onLegal = remember(vm) { { vm.onOpenLegal() } },
                onLogout = remember(vm) { { vm.onLogout() } },
                onAdmin = remember(vm) { { vm.onOpenAdmin() } },
                onSubscribe = remember(vm) { { vm.onOpenSubscribe() } },
                onMap = remember(vm) { { vm.onPassengerMap() } },
                onPickFrom = remember(vm) { { vm.onPassengerPickFrom() } },
                onPickTo = remember(vm) { { vm.onPassengerPickTo() } },
                onSwap = remember(vm) { { vm.onPassengerSwap() } },
                onFromSuggestion = remember(vm) { { v: String -> vm.onPassengerFromSuggestion(v) } },
                onToSuggestion = remember(vm) { { v: String -> vm.onPassengerToSuggestion(v) } },
                onTipChange = remember(vm) { { v: String -> vm.onPassengerTip(v) } },
                onPaymentChange = remember(vm) { { v: String -> vm.onPassengerPayment(v) } },
                onSendMessage = remember(vm) { { v: String -> vm.onPassengerSendMessage(v) } },
                onChatInput = remember(vm) { { v: String -> vm.onPassengerChatInput(v) } },
                onCloseChat = remember(vm) { { vm.onPassengerCloseChat() } },
                onCancelReason = remember(vm) { { v: String -> vm.onPassengerCancelReason(v) } },
                onReviewChange = remember(vm) { { v: String -> vm.onPassengerReview(v) } },
                onSubmitReview = remember(vm) { { vm.onPassengerSubmitReview() } },
                onSkipReview = remember(vm) { { vm.onPassengerSkipReview() } },
                onDismissError = remember(vm) { { vm.onPassengerDismissError() } },
                onSearchQuery = remember(vm) { { v: String -> vm.onPassengerSearch(v) } },
            )
            else -> DriverScreen(
                state = state.value,
                onFilter = remember(vm) { { s: String -> vm.onDriverFilter(s) } },
                onPriceChange = remember(vm) { { v: String -> vm.onDriverPrice(v) } },
                onGoOnline = remember(vm) { { vm.onDriverOnline() } },
                // Смена роли доступна только тем, кто может быть и пассажиром, и водителем.
                onSwitchRole = if (state.value.session.canPassenger && state.value.session.canDriver) remember(vm) { { vm.onOpenRoleSwitch() } } else null,
                onGoOffline = remember(vm) { { vm.onDriverOffline() } },
                onAccept = remember(vm) { { vm.onDriverAccept() } },
                onCenter = remember(vm) { { vm.centerOnMe() } },
                onDecline = remember(vm) { { vm.onDriverDecline() } },
                onOrderClick = remember(vm) { { id: String -> vm.onDriverOrderClick(id) } },
                onArrived = remember(vm) { { vm.onDriverArrived() } },
                onStart = remember(vm) { { vm.onDriverStart() } },
                onFinish = remember(vm) { { vm.onDriverFinish() } },
                onChat = remember(vm) { { vm.onDriverChat() } },
                onCall = remember(vm) { { vm.onDriverCall() } },
                onSos = remember(vm) { { vm.onDriverSos() } },
                onMenu = remember(vm) { { vm.onDriverMenu() } },
                onSettings = remember(vm) { { vm.onOpenSettings() } },
                onProfile = remember(vm) { { vm.onOpenProfile() } },
                onCarProfile = remember(vm) { { vm.onOpenCarProfile() } },
                onHistory = remember(vm) { { vm.onOpenHistory() } },
                onRatePassenger = remember(vm) { { stars: Int -> vm.onDriverRate(stars) } },
                onSupport = remember(vm) { { vm.onOpenSupport() } },
                onLegal = remember(vm) { { vm.onOpenLegal() } },
                onLogout = remember(vm) { { vm.onLogout() } },
                onCounterOffer = remember(vm) { { v: String -> vm.onDriverCounterOffer(v) } },
                onAdmin = remember(vm) { { vm.onOpenAdmin() } },
                onSubscribe = remember(vm) { { vm.onOpenSubscribe() } },
                onCloseChat = remember(vm) { { vm.onDriverCloseChat() } },
                onCancelTrip = remember(vm) { { vm.onDriverCancelTrip() } },
                onNavigate = remember(vm) { { vm.onDriverNavigate() } },
                onDismissOrder = remember(vm) { { vm.onDriverDismissOrder() } },
                onChatSend = remember(vm) { { v: String -> vm.onDriverChatSend(v) } },
            )
        }
        // Снекбар как оверлей, внизу по центру поверх контента.
        Box(Modifier.fillMaxSize().navigationBarsPadding(), contentAlignment = Alignment.BottomCenter) {
            // This sits outside the when, so the snackbar appears over every screen, including
            // intro, login and registration. The navigationBarsPadding keeps it clear of the
            // system navigation bar.
            AppSnackbar(state = state.value, onDismiss = remember(vm) { { vm.onSnackbarDismiss() } })
        }
        // Диалог «Сменить роль» — только для уже авторизованных.
        if (state.value.session.token.isNotBlank() && state.value.showRoleSwitch) {
            // The dialog is declared after the snackbar, so it is placed above it. Because of the
            // token check, a showRoleSwitch flag left set while the token is blank renders
            // nothing.
            RoleSwitchDialog(
                role = state.value.session.role,
                onPick = remember(vm) { { r: UserRole -> vm.onRoleSwitch(r) } },
                onDismiss = remember(vm) { { vm.onRoleSwitchDismiss() } },
            )
        }
    }
}
