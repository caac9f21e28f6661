package ru.calneria.app.data.repository

/** Счётчик непрочитанного и признак наличия личных упоминаний. */
data class Badge(val count: Int, val hasPersonal: Boolean)
