package ru.garreria.vizmi.ui

import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garreria.vizmi.AppConfig
import ru.garreria.vizmi.data.local.SessionStore
import ru.garreria.vizmi.data.model.LocalPlaces
import ru.garreria.vizmi.data.repo.VizmiRepository

/**
 * ViewModel приложения: состояние экрана — StateFlow<VizmiUiState>.
 */
class VizmiViewModel(
  application: Application,
  private val store: SessionStore,
  private val repo: VizmiRepository = VizmiRepository()
) : AndroidViewModel(application) {

  private val _state = MutableStateFlow(
    VizmiUiState(
      session = store.get(),
      demoMode = AppConfig.isDemo()
    )
  )
  val state: StateFlow<VizmiUiState> = _state

  // Фоновые задачи, которые отменяются при выбросе на экран входа.
  private var glideJob: Job? = null
  private var pollJob: Job? = null
  private var filledFromGps: Boolean = false

  // ---------- запросы ----------

  /**
   * Список «Места» с сервера; при ошибке или пустом ответе — встроенный список LocalPlaces.
   * Без токена ничего не делает.
   */
  private fun loadPlaces() {
    viewModelScope.launch {
      val token = _state.value.session.token.ifBlank { return@launch }
      // A thrown error and an empty list both fall back to LocalPlaces.all.
      val fetched = runCatching { repo.listPlaces(token) }
        .getOrElse { LocalPlaces.all }
        .ifEmpty { LocalPlaces.all }
      _state.update {
        it.copy(places = fetched)
      }
    }
  }

  /**
   * A case-insensitive stem match, so any word form in the message counts.
   */
  private fun isSubRequired(e: Throwable): Boolean =
    (e.message ?: "").contains("подписк", ignoreCase = true)

  private fun isDeadSession(e: Throwable): Boolean {
    val m = e.message ?: ""
    return m.contains("Сессия недействительна") || m.contains("Нет токена")
  }

  /**
   * Выброс на экран входа: опросы отменены, e-mail сохранён для повторного ввода, сессия стёрта,
   * состояние сброшено к значениям по умолчанию (демо-режим берётся из AppConfig заново).
   */
  private fun bounceToLogin(message: String?) {
    pollJob?.cancel(); glideJob?.cancel()
    // Read before store.clear(): the session email if present, otherwise whatever was typed into
    // the field.
    val keepEmail = _state.value.session.email.ifBlank { _state.value.emailInput }
    store.clear()
    filledFromGps = false; resetPendingSeed()

    // A fresh state rather than copy(), so places and every other field return to defaults.
    _state.value = VizmiUiState(
      error = message,
      demoMode = AppConfig.isDemo(),
      loginOpen = true, emailInput = keepEmail
    )
  }

  /** Обёртка всех async-действий: loading → действие → (мёртвая сессия/нужна подписка/ошибка). */
  private fun launchSafe(block: suspend () -> Unit) {
    viewModelScope.launch {
      _state.update { it.copy(loading = true, error = null) }
      val r = runCatching { block() }
      r.onFailure { e ->
        when {
          isDeadSession(e) -> bounceToLogin("Сессия устарела. Войди ещё раз.")
          isSubRequired(e) -> {   // нужна подписка — открываем экран оформления
            _state.update { it.copy(busy = false, loading = false, error = e.message) }; openSubscribe()
          }
          else -> _state.update { it.copy(loading = false, error = e.message ?: "Ошибка") }
        }
      }
      r.onSuccess { _state.update { s -> s.copy(loading = false) } }
    }
  }

  /**
   * Лучшая `getLastKnownLocation()` по всем включённым провайдерам: сначала точки не из будущего,
   * затем самая свежая, затем самая точная. null, если ни один провайдер точки не дал.
   */
  private fun readGps(): Location? {
    val ctx = getApplication<Application>()
    val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
    val now = System.currentTimeMillis()
    // Boolean keys sort false before true, so a fix dated after now loses to any past one; negated
    // accuracy makes the smaller radius win. A provider that throws, for example without location
    // permission, yields null and is skipped.
    return lm.getProviders(true).mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
      .maxWithOrNull(compareBy<Location> { it.time <= now }.thenBy { it.time }.thenBy { -it.accuracy })
  }

}
