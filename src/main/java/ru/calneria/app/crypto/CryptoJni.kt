/*
 * Kotlin bindings for the native crypto_jni library, which is loaded when the object is first
 * used; all four functions run in native code.
 */
package ru.calneria.app.crypto

object CryptoJni {

    init {
        System.loadLibrary("crypto_jni")
    }

    external fun deriveKey(password: ByteArray, salt: ByteArray): ByteArray

    external fun encrypt(data: ByteArray, key: ByteArray): ByteArray

    external fun decrypt(data: ByteArray, key: ByteArray): ByteArray

    external fun hash(data: ByteArray): ByteArray
}
