// Stands in for a VLESS proxy server for local runs and tests (not a real one): a TLS listener that
// reads the request header the app's VlessTunnel writes (version 0, the 16-byte id, addons, command,
// port, address type and address), answers 00 00 and then pipes both ways to the target. Its
// certificate (localhost and 127.0.0.1) is vless-stub.p12 in the resources, password "calneria".
package ru.calneria.stub

import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

internal object VlessStub {
    private const val KEYSTORE = "/vless-stub.p12"
    private val PASSWORD = "calneria".toCharArray()

    private val tls: SSLContext by lazy {
        val keys = KeyStore.getInstance("PKCS12").apply { VlessStub::class.java.getResourceAsStream(KEYSTORE).use { load(it, PASSWORD) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    fun listener(): ServerSocket = tls.serverSocketFactory.createServerSocket()

    /** One tunnel: TCP (command 1) to an IPv4 address (type 1) or a domain (type 2); the id is not checked. */
    fun session(client: Socket) {
        val inp = DataInputStream(client.getInputStream())
        if (inp.readUnsignedByte() != 0) return
        inp.readFully(ByteArray(16))
        inp.readFully(ByteArray(inp.readUnsignedByte()))
        if (inp.readUnsignedByte() != 1) return
        val port = inp.readUnsignedShort()
        val address = when (inp.readUnsignedByte()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also { inp.readFully(it) }).hostAddress
            2 -> String(ByteArray(inp.readUnsignedByte()).also { inp.readFully(it) }, Charsets.US_ASCII)
            else -> return
        }
        Socket(address, port).use { target ->
            target.tcpNoDelay = true
            client.getOutputStream().apply { write(byteArrayOf(0, 0)); flush() }
            thread(isDaemon = true, name = "stub-vless-back") {
                runCatching { target.getInputStream().copyTo(client.getOutputStream()) }
                runCatching { client.close() }
            }
            runCatching { inp.copyTo(target.getOutputStream()) }
        }
    }
}
