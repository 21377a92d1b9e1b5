package ru.garreria.vizmi.ui

import kotlinx.coroutines.flow.update

internal suspend fun VizmiViewModel.setOnline(online: Boolean) {
    if (online && !_state.value.session.driverSubActive()) {
        _state.update { it.copy(online = false) }
        openSubscribe()
        error("Нужна подписка водителя. Оформите тариф, чтобы выйти на линию.")
    }
    _state.update { it.copy(online = online) }
    ping()
    // Checked again after ping(), which may change the session; a lapsed subscription sets online
    // back to false and throws.
    if (online && !_state.value.session.driverSubActive()) {
        _state.update { it.copy(online = false) }
        openSubscribe()
        error("Нужна подписка водителя. Оформите тариф, чтобы выйти на линию.")
    }
}
