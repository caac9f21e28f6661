package ru.calneria.app.transport

/** Ошибка обращения к API. */
class ApiException(message: String) : Exception(message)
