package ru.garreria.vizmi.data.model

/** Незакоммиченные поля формы регистрации. */
data class RegisterPending(val email: String, val phone: String)
