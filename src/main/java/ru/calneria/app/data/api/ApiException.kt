package ru.calneria.app.data.api

/** Ошибка API с кодом (401 — сессия истекла). */
class ApiException(val code: Int, message: String) : Exception(message)
