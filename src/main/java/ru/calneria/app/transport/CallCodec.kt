/*
 * Names the two codec choices for calls: Opus and RawPcm.
 */
package ru.calneria.app.transport

enum class CallCodec {
    Opus,

    RawPcm,
}
