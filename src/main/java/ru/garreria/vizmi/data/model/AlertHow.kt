package ru.garreria.vizmi.data.model

/** Звук + баннер, только баннер или только звук. */
enum class AlertHow { SOUND_AND_PUSH, PUSH, SOUND }
