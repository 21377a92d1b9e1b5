package ru.garreria.vizmi.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garreria.vizmi.data.repo.VizmiRepository
import ru.garreria.vizmi.data.route.RouteService
import ru.garreria.vizmi.ui.map.NavSmoother

class VizmiViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = VizmiRepository.get(application)

    private val _state = MutableStateFlow(VizmiUiState())
    val state: StateFlow<VizmiUiState> = _state.asStateFlow()
    private val nav = NavSmoother()

    /** Слушатель непрерывных обновлений GPS; null — обновления не запущены. */
    private var locationListener: LocationListener? = null

    fun releaseOrder() = launchSafe {
        val order = _state.value.activeOrder ?: return@launchSafe
        // Release is refused once the ride has started, before any server call is made.
        require(order.canRelease) { "После начала поездки отказаться нельзя" }
        repo.releaseOrder(_state.value.session.token, order.id)
        // Local order and route state are cleared only after the server call returns, so if it
        // throws, the active order and route stay as they were.
        lastRouteKey = ""
        legKey = ""
        _state.update {
            it.copy(
                activeOrder = null,
                activeRequestId = null,
                remainingPoints = emptyList(),
                remainingMeters = 0f,
                requestsLoading = false,
                message = "Заявка снова в поиске",
            )
        }
    }

    fun markNoShow() = launchSafe {
        val order = _state.value.activeOrder ?: return@launchSafe
        require(order.canRelease) { "После начала поездки так закрыть нельзя" }
        repo.markNoShow(_state.value.session.token, order.id)
        resetRouteCache()
        _state.update {
            it.copy(
                activeOrder = null,
                activeRequestId = null,
                remainingPoints = emptyList(),
                remainingMeters = 0f,
                arrivedAtPickup = false,
                message = "Заказ закрыт",
            )
        }
    }

    fun refreshLocation() {
        val app = getApplication<Application>()
        val fine = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either fine or coarse permission is enough; with neither, nothing is read and no updates
        // start.
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) return
        // Сначала кэшированная точка, потом непрерывные обновления.
        applyLocation(readGps())
        startLocationUpdates()
    }

    /**
     * Непрерывные обновления GPS раз в 400 мс. Источник:
     *  - fused (API 31+, если включён)
     *  - иначе gps
     */
    private fun startLocationUpdates() {
        // An existing listener makes this a no-op, so repeated refreshLocation calls never
        // register a second listener.
        if (locationListener != null) return
        val mgr = getApplication<Application>().getSystemService(LocationManager::class.java) ?: return
        val listener = LocationListener { loc -> applyLocation(loc) }
        locationListener = listener
        // FUSED_PROVIDER exists only from API 31; below that, or when fused is disabled, GPS feeds
        // the listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            mgr.isProviderEnabled(LocationManager.FUSED_PROVIDER)
        ) {
            runCatching {
                // A 400 ms interval with a 0 m minimum distance keeps fixes coming while standing
                // still. Callbacks run on the main looper.
                mgr.requestLocationUpdates(
                    LocationManager.FUSED_PROVIDER, 400L, 0f, listener, Looper.getMainLooper(),
                )
            }
            // Only one provider is ever registered, even when the fused request fails inside
            // runCatching.
            return
        }
        runCatching {
            mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 400L, 0f, listener, Looper.getMainLooper())
        }
    }

    /**
     * Запрос свежего fix у всех активных провайдеров (API 30+ — getCurrentLocation).
     */
    private fun requestFreshFix() {
        val app = getApplication<Application>()
        val mgr = app.getSystemService(LocationManager::class.java) ?: return
        val executor = ContextCompat.getMainExecutor(app)
        val providers = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                mgr.isProviderEnabled(LocationManager.FUSED_PROVIDER)
            ) add(LocationManager.FUSED_PROVIDER)
            if (mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) add(LocationManager.GPS_PROVIDER)
            if (mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) add(LocationManager.NETWORK_PROVIDER)
        }

        // Пробуем провайдеры по очереди: если текущий не дал точку (null или ошибка),
        // переходим к следующему; когда список кончился, а точки так и нет — подсказка.
        fun tryProvider(i: Int) {
            // The hint appears only if there is still no GPS, so a fix from continuous updates in
            // the meantime suppresses it.
            if (i >= providers.size) {
                if (!_state.value.hasGps) {
                    _state.update {
                        it.copy(message = "Не вижу точку. Выйди на открытое место или включи GPS")
                    }
                }
                return
            }
            // A null location and a thrown exception both move on to the next provider, so each
            // provider is asked at most once.
            runCatching {
                mgr.getCurrentLocation(providers[i], null, executor) { location ->
                    if (location != null) {
                        applyLocation(location)
                        // Only this chained path recentres the map and clears the message on
                        // success.
                        _state.update { it.copy(message = null, mapCenterNonce = it.mapCenterNonce + 1) }
                    } else {
                        tryProvider(i + 1)
                    }
                }
            }.onFailure { tryProvider(i + 1) }
        }

        // getCurrentLocation needs API 30. With no enabled provider, nothing is requested and no
        // hint is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && providers.isNotEmpty()) {
            // Цепочка fused->gps->network.
            tryProvider(0)
        } else {
            // API < 30 — разовый запрос у каждого провайдера.
            for (p in providers) {
                runCatching {
                    // Below API 30 every provider is asked at once, and each answer goes through
                    // applyLocation.
                    mgr.requestSingleUpdate(p, { loc -> applyLocation(loc) }, Looper.getMainLooper())
                }
            }
        }
    }

    /** Ключ кэша маршрута. */
    private var lastRouteKey = ""

    /** Ключ текущего участка маршрута. */
    private var legKey = ""

    /**
     * Точка входа любого нового GPS-fix'а: сглаживание в NavSmoother, привязка
     * к полилинии текущего участка и обновление состояния.
     */
    private fun applyLocation(loc: Location?) {
        loc ?: return
        // Read before accept and the state update, so only the first fix after having no GPS
        // recentres the map.
        val wasNoFix = !_state.value.hasGps
        val accepted = nav.accept(
            loc,
            SystemClock.elapsedRealtime(),
            _state.value.hasGps,
        )
        // A rejected fix changes nothing: no snap, no off-route count and no route refresh.
        if (!accepted) return
        // Привязка цели к полилинии участка: мягкий blend ведёт машинку по дороге.
        if (legPoints.size >= 2) {
            val snap = RouteService.snapOnRoute(nav.tgtLat, nav.tgtLng, legPoints)
            if (snap != null) {
                nav.blendSnap(snap.lat, snap.lng, snap.distM)
                // Дальше 48 м от дороги — копим счётчик для пересчёта маршрута.
                offRouteStreak = if (snap.distM <= 48.0) 0 else offRouteStreak + 1
            }
        }
        val shownSpeed = nav.shownSpeed()
        if (wasNoFix) {
            // Первый fix — центрируем карту на машинке.
            _state.update {
                it.copy(
                    hasGps = true,
                    currentSpeedKmh = shownSpeed,
                    heading = nav.heading,
                    myLat = nav.lat, myLng = nav.lng,
                    mapCenterNonce = it.mapCenterNonce + 1,
                    message = if (it.message == "Ищу где ты…") null else it.message,
                )
            }
            // `also` runs paintRemaining right away, without waiting for fillFromGps. Failures
            // inside fillFromGps are swallowed.
            viewModelScope.launch { runCatching { fillFromGps(silent = true) } }
                .also { paintRemaining(nav.lat, nav.lng) }
        } else {
            // Последующие fix'ы не меняют центр карты.
            _state.update {
                it.copy(
                    hasGps = true,
                    currentSpeedKmh = shownSpeed,
                    message = if (it.message == "Ищу где ты…") null else it.message,
                )
            }
        }
        ensureGlide()
        maybePingOnMove(nav.tgtLat, nav.tgtLng)
        // Несколько fix'ов подряд вне дороги — пересчитываем маршрут.
        if (offRouteStreak >= 3 && legPoints.size >= 2) {
            viewModelScope.launch {
                runCatching { refreshRoute(forceFit = false) }
            }
        }
    }

    /** Число GPS-fix'ов подряд вне полилинии; от 3 — пересчёт маршрута. */
    private var offRouteStreak = 0

    /** Точки полилинии текущего участка. */
    private var legPoints: List<Pair<Double, Double>> = emptyList()
}
