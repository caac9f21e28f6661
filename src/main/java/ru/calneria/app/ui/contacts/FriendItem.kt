package ru.calneria.app.ui.contacts

/** Тот же друг, что приходит с сервера. */
typealias FriendItem = ru.calneria.app.data.api.FriendItem
