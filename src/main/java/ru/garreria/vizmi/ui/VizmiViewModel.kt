package ru.garreria.vizmi.ui

import android.app.Application
import android.location.LocationListener
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import ru.garreria.vizmi.AppConfig
import ru.garreria.vizmi.data.local.SessionStore
import ru.garreria.vizmi.data.repo.DemoRepository
import ru.garreria.vizmi.data.repo.HttpRepository
import ru.garreria.vizmi.data.repo.VizmiRepository
import ru.garreria.vizmi.ui.map.NavSmoother

class VizmiViewModel(application: Application) : AndroidViewModel(application) {
    private var fareHintHidden = false
    private var filledFromGps = false
    private var lastPingAt = 0L
    private var lastPingLat = 0.0
    private var lastPingLng = 0.0
    private var lastRerouteAt = 0L
    private var lastRerouteLat = 0.0
    private var lastRerouteLng = 0.0
    private var locationListener: LocationListener? = null
    private var offRouteStreak = 0
    private var pendingSeeded = false

    private val store = SessionStore(application)
    /**
     * The repository is chosen once, when the view model is built; changing AppConfig.isDemo later
     * does not swap it.
     */
    private val repo: VizmiRepository = if (AppConfig.isDemo) DemoRepository() else HttpRepository()

    /**
     * The session is loaded before init runs, so the input fields can be copied from it there.
     */
    private val _state = MutableStateFlow(VizmiUiState(session = store.load()))
    val state: StateFlow<VizmiUiState> = _state
    private var pollJob: Job? = null
    private var fromMatchJob: Job? = null
    private var toMatchJob: Job? = null
    private var glideJob: Job? = null
    private var lastRouteKey = ""
    private val nav = NavSmoother()
    private var legPoints: List<Pair<Double, Double>> = emptyList()
    private var lastEtaLabel: String = ""

    private var legKey: String = ""
    private var legTotalM: Int = 1
    private val lastDriverPos: MutableMap<Long, Pair<Double, Double>> = LinkedHashMap()
    private val driverHeading: MutableMap<Long, Float> = LinkedHashMap()
    private val routeMutex = Mutex()
    private var knownPendingIds: Set<Long> = emptySet()
    private var lastCallAlertKey = ""

    init {
        // Поля ввода заполняются из сохранённой сессии, настройки — из хранилища.
        _state.update {
            it.copy(
                name = it.session.name,
                phone = it.session.phone,
                plateInput = it.session.plate,
                demo = AppConfig.isDemo,
                carDescInput = it.session.carDescription,
                carBodyInput = it.session.carBody,
                carSeatsInput = it.session.carSeats,
                carChildInput = it.session.carChildSeats,
                carClassInput = it.session.carClass,
                mapFollow = store.mapFollow(), darkTheme = store.darkTheme(), palette = store.palette(), showSpeed = store.showSpeed(), alertWhen = store.alertWhen(), alertHow = store.alertHow(), introSeen = !store.introSeen()
            )
        }
        // Places and polling start only when the stored session has a token. Location is refreshed
        // even without one.
        if (_state.value.session.token.isNotBlank()) { loadPlaces(); startPolling() }
        refreshLocation()
    }

    fun onName(value: String) = _state.update { it.copy(name = value) }
    fun onPhone(value: String) = _state.update { it.copy(phone = value) }
    fun onPlate(value: String) = _state.update { it.copy(plateInput = value) }
    fun onEmail(value: String) = _state.update { it.copy(email = value) }
    fun onPassword(value: String) = _state.update { it.copy(password = value) }
    fun onCode(value: String) = _state.update { it.copy(code = value) }

    fun onCarDesc(value: String) = _state.update { it.copy(carDescInput = value) }
    fun onCarBody(value: String) = _state.update { it.copy(carBodyInput = value) }
    fun onCarSeats(value: Int) = _state.update { it.copy(carSeatsInput = value) }
    fun onCarChild(value: Int) = _state.update { it.copy(carChildInput = value) }
    fun onCarClass(value: String) = _state.update { it.copy(carClassInput = value) }

    fun openCarProfile() {
        _state.update {
            // Поля авто берутся из session; номер и описание, если в session пусто, — из черновика ввода.
            it.copy(
                plateInput = it.session.plate.ifBlank { it.plateInput },
                error = null,
                carDescInput = it.session.carDescription.ifBlank { it.carDescInput },
                carBodyInput = it.session.carBody,
                carSeatsInput = it.session.carSeats,
                carChildInput = it.session.carChildSeats,
                carClassInput = it.session.carClass,
                carProfileOpen = true,
            )
        }
    }
    fun closeCarProfile() = _state.update { it.copy(carProfileOpen = false) }

    fun openSettings() { _state.update { it.copy(settingsOpen = true) } }
    fun closeSettings() { _state.update { it.copy(settingsOpen = false) } }

    // Открывает лист подписки и подгружает тарифы водителя; ошибки загрузки игнорируются.
    fun openSubscribe() {
        // The sheet opens before the fetch. It stays open with no plans loaded when the token is
        // blank or the request fails.
        _state.update { it.copy(subscribeOpen = true) }
        viewModelScope.launch {
            // The token is read when the coroutine runs, not when the sheet was opened.
            val tok = _state.value.session.token; if (tok.isBlank()) return@launch
            // Only the second element of the driverPlans result is applied.
            runCatching { applySub(repo.driverPlans(tok).second) }
        }
    }

}
