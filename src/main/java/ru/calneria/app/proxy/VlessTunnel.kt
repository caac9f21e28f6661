/*
 * Opens a TLS connection to a VLESS server and sends one binary request header that names the
 * target host and port. It then reads and discards the server's response header and hands the same
 * TLS streams to the caller for raw relaying. The private constructor makes connect the only way
 * to obtain a tunnel. Any failure inside connect closes the socket and rethrows. Callers use input
 * and output directly and must call close when finished.
 */
package ru.calneria.app.proxy

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import ru.calneria.app.util.DebugLog

/**
 * Минимальный VLESS-клиент поверх TLS.
 *
 * После коннекта:
 *   1) открыт TLS-сокет к host:port (с корректным SNI);
 *   2) отправлен VLESS request header (ver=0, uuid, addons = flow, cmd=tcp, port, ATYP+host);
 *   3) прочитан VLESS response header (ver=0, addons пропускаются);
 *   4) сокет готов — наверх больше не нужен VLESS, дальше byte-для-byte.
 *
 * Используется для одного TCP-соединения (один CONNECT). Для каждого нового
 * target'а создаётся свой VlessTunnel.
 */
class VlessTunnel private constructor(
    private val socket: SSLSocket,
    val input: InputStream,
    val output: OutputStream,
) {

    /**
     * Closing the TLS socket also closes the raw socket, because the TLS socket was created with
     * autoClose. Errors are swallowed so that teardown never throws.
     */
    fun close() {
        try { socket.close() } catch (_: Exception) {}
    }

    companion object {
        private const val TAG = "VlessTunnel"

        @Throws(Exception::class)
        fun connect(url: VlessUrl, targetHost: String, targetPort: Int): VlessTunnel {
            DebugLog.add(TAG, "connect ${url.host}:${url.port} → target $targetHost:$targetPort (sec=${url.security})")
            // Fails with IllegalStateException before any socket is opened.
            check(url.security != VlessUrl.Security.None) {
                "VLESS without TLS is not supported"
            }
            // This name is sent as SNI and, through the HTTPS endpoint check below, is also the
            // name the server certificate must match.
            val effectiveSni = url.sni ?: url.host
            val raw = Socket()
            try {
            // This 15-second limit covers only the TCP connect. No read timeout is set, so the
            // handshake and the response read can block indefinitely.
            raw.connect(InetSocketAddress(url.host, url.port), 15_000)
            raw.tcpNoDelay = true

            val sslFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
            // With autoClose set to true, closing sslSock also closes raw.
            val sslSock = sslFactory.createSocket(raw, effectiveSni, url.port, /*autoClose*/true) as SSLSocket
            val sslParams = sslSock.sslParameters
            sslParams.serverNames = listOf(SNIHostName(effectiveSni))
            sslParams.endpointIdentificationAlgorithm = "HTTPS"
            sslSock.sslParameters = sslParams
            sslSock.startHandshake()
            DebugLog.add(TAG, "TLS handshake OK (sni=$effectiveSni, cipher=${sslSock.session.cipherSuite})")

            val out = sslSock.outputStream
            val ins = sslSock.inputStream

            // Build VLESS request
            val uuid = UUID.fromString(url.uuid)
            val uuidBytes = uuidToBytes(uuid)
            val flowBytes = url.flow?.toByteArray(Charsets.US_ASCII) ?: ByteArray(0)
            // The length is written as a single byte, so anything over 255 could not be encoded.
            require(flowBytes.size <= 255) { "flow string too long" }

            val targetBytes = targetHost.toByteArray(Charsets.US_ASCII)
            // The domain length also occupies one byte.
            require(targetBytes.size <= 255) { "hostname too long" }

            // This is only the initial buffer size. For example, no flow and the target
            // "example.com" (11 bytes) give 34 bytes, which is exactly what is written.
            val header = ByteArrayOutputStream(1 + 16 + 1 + flowBytes.size + 1 + 2 + 1 + targetBytes.size + 1)
            header.write(0x00) // ver
            header.write(uuidBytes) // uuid 16
            header.write(flowBytes.size) // addon len
            if (flowBytes.isNotEmpty()) header.write(flowBytes)
            header.write(0x01) // cmd = TCP
            // port big-endian
            header.write((targetPort ushr 8) and 0xFF)
            header.write(targetPort and 0xFF)
            // ATYP + addr
            val ipAddr = tryParseIpv4(targetHost)
            if (ipAddr != null) {
                header.write(0x01) // ATYP IPv4
                header.write(ipAddr)
            } else {
                header.write(0x02) // ATYP DOMAIN
                header.write(targetBytes.size)
                header.write(targetBytes)
            }
            // The whole header goes out in one write and is flushed, so the server has the full
            // request before the blocking read below.
            out.write(header.toByteArray())
            out.flush()

            // Read VLESS response header
            val rin = DataInputStream(ins)
            // If the server closes before replying, readUnsignedByte throws EOFException, and the
            // catch block then closes the socket.
            val ver = rin.readUnsignedByte()
            if (ver != 0) throw IllegalStateException("bad vless server version $ver")
            val addonsLen = rin.readUnsignedByte()
            // Discarding the addons leaves the stream positioned at the first payload byte.
            if (addonsLen > 0) rin.readFully(ByteArray(addonsLen))
            DebugLog.add(TAG, "vless request accepted, tunnel open")

            // DataInputStream adds no buffering, so returning ins directly loses none of the bytes
            // that rin consumed.
            return VlessTunnel(sslSock, ins, out)
            } catch (e: Exception) {
                try { raw.close() } catch (_: Exception) {}
                throw e
            }
        }

        /**
         * Bytes are written most significant first, matching the textual order;
         * 00112233-4455-6677-8899-aabbccddeeff yields 00 11 22 … ee ff.
         */
        private fun uuidToBytes(u: UUID): ByteArray {
            val msb = u.mostSignificantBits
            val lsb = u.leastSignificantBits
            val out = ByteArray(16)
            for (i in 0..7)  out[i]     = ((msb ushr (8 * (7 - i))) and 0xFF).toByte()
            for (i in 0..7)  out[8 + i] = ((lsb ushr (8 * (7 - i))) and 0xFF).toByte()
            return out
        }

        /** Только если хост выглядит как IPv4-литерал — иначе ATYP=2 (DOMAIN). */
        private fun tryParseIpv4(s: String): ByteArray? {
            val parts = s.split('.')
            if (parts.size != 4) return null
            val out = ByteArray(4)
            for (i in 0..3) {
                val n = parts[i].toIntOrNull() ?: return null
                if (n !in 0..255) return null
                out[i] = n.toByte()
            }
            return out
        }
    }
}
