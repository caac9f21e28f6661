/*
 * Saves a new media panel ordering through the transport API, returning its JSON reply.
 */
package ru.calneria.app.ui.chats

import kotlinx.serialization.json.JsonObject

import ru.calneria.app.transport.TransportManager

suspend fun persistMediaOrder(newOrder: List<String>): JsonObject = TransportManager.api.setMediaPanelOrder(newOrder)
