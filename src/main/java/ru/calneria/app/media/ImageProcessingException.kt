/*
 * Exception type that carries only a message string.
 */
package ru.calneria.app.media

class ImageProcessingException(msg: String) : Exception(msg)
