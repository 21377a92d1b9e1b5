package ru.garreria.vizmi.ui

import kotlinx.coroutines.flow.update

internal suspend fun VizmiViewModel.uploadPhoto(jpeg: ByteArray, kind: String) {
    require(jpeg.isNotEmpty()) { "Не выбрано фото" }
    val remote = repo.uploadPhoto(_state.value.session.token, kind, jpeg)
    val cur = _state.value.session
    // A blank URL in the reply keeps the stored one, so one upload never clears the other photo.
    persist(
        cur.copy(
            avatarUrl = remote.avatarUrl.ifBlank { cur.avatarUrl },
            carPhotoUrl = remote.carPhotoUrl.ifBlank { cur.carPhotoUrl },
        )
    )
    _state.update {
        it.copy(
            message = if (kind == "car") "Фото машины сохранено" else "Фото профиля сохранено",
        )
    }
}
