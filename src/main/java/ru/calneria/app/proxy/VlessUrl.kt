package ru.calneria.app.proxy

import android.util.Base64

/**
 * Parsed `vless://` URL — VLESS config encoded in a single share-link.
 *
 * Format reference:
 *   vless://<uuid>@<host>:<port>?<query>#<name>
 * Query params we recognise:
 *   security   = "tls" | "reality" | "none"
 *   type       = transport kind ("tcp", ...); `transport` is accepted too
 *   pbk        = REALITY public key (base64url)
 *   sni        = TLS / REALITY server name
 *   fp         = TLS fingerprint
 *   sid        = REALITY short ID (hex)
 *   flow       = flow name, e.g. "xtls-rprx-vision"
 *
 * Anything we don't recognise is silently dropped.
 */
data class VlessUrl(
    val uuid: String,
    val host: String,
    val port: Int,
    val security: Security = Security.None,
    val transport: Transport = Transport.Tcp,
    val publicKey: ByteArray? = null, // REALITY-only
    val sni: String? = null,
    val fingerprint: String? = null,
    val shortId: ByteArray? = null, // REALITY-only
    val flow: String? = null,
    val name: String? = null
) {
    enum class Security { None, Tls, Reality }
    enum class Transport { Tcp, Ws, Grpc }

    companion object {
        /** Loose parser — raises IllegalArgumentException on structural problems. */
        fun parse(raw: String): VlessUrl {
            val trimmed = raw.trim()
            // Only surrounding whitespace is tolerated; the scheme match is case-sensitive.
            require(trimmed.startsWith("vless://")) { "not a vless:// URL" }
            val body = trimmed.removePrefix("vless://")

            // Strip fragment (#name) — purely cosmetic.
            val (mainPart, name) = body.split('#', limit = 2)
                .let { list ->
                    if (list.size == 2) list[0] to list[1] else list[0] to null
                }

            // Strip query.
            val (authority, query) = mainPart.split('?', limit = 2)
                .let { list ->
                    if (list.size == 2) list[0] to list[1] else list[0] to null
                }

            // authority: <uuid>@<host>:<port>
            val atIdx = authority.indexOf('@')
            require(atIdx >= 0) { "" }
            // The uuid is lowercased, so upper- and lower-case spellings of the same id give equal
            // results.
            val uuid = authority.substring(0, atIdx).lowercase()
            val hostPort = authority.substring(atIdx + 1)
            val (host, port) = splitHostPort(hostPort)

            // These locals hold the values used when a key is missing from the query: no security
            // and TCP transport.
            var security = Security.None
            var transport = Transport.Tcp
            var publicKey: ByteArray? = null
            var sni: String? = null
            var fingerprint: String? = null
            var shortId: ByteArray? = null
            var flow: String? = null

            // Later duplicates overwrite earlier ones because each match simply reassigns its
            // local. Keys not listed in the when are ignored, since it has no else branch.
            query?.split('&')?.forEach { pair ->
                val eq = pair.indexOf('=')
                // A pair without '=' is skipped rather than rejected.
                if (eq < 0) return@forEach
                // Keys are decoded before matching, so "%73ni" is read as "sni".
                val k = pctDecode(pair.substring(0, eq))
                val v = pctDecode(pair.substring(eq + 1))
                when (k) {
                    "security" -> security = when (v) {
                        "tls" -> Security.Tls
                        "reality" -> Security.Reality
                        "none" -> Security.None
                        else -> throw IllegalArgumentException("unsupported security: $v")
                    }
                    "type", "transport" -> transport = when (v) {
                        "tcp" -> Transport.Tcp
                        "" -> Transport.Ws
                        "" -> Transport.Grpc
                        else -> throw IllegalArgumentException("unsupported transport: $v")
                    }
                    "pbk" -> {
                        publicKey = base64UrlDecode(v)
                        // Unpadded base64url of 32 bytes is 43 characters (43 × 6 = 258 bits, of
                        // which 256 are used), so any other length fails here mid-loop.
                        require(publicKey!!.size == 32) {
                            "pbk must decode to 32 bytes, got ${publicKey!!.size}"
                        }
                    }
                    "sni" -> sni = v
                    "fp" -> fingerprint = v
                    "sid" -> shortId = hexDecode(v)
                    "flow" -> flow = v
                }
            }

            // The fragment is percent-decoded only here, so "My%20Node" becomes the name "My
            // Node".
            return VlessUrl(
                uuid = uuid,
                host = host,
                port = port,
                security = security,
                transport = transport,
                publicKey = publicKey,
                sni = sni,
                fingerprint = fingerprint,
                shortId = shortId,
                flow = flow,
                name = name?.let { pctDecode(it) }
            )
        }

        private fun splitHostPort(hp: String): Pair<String, Int> {
            // IPv6 in URL form is `[::1]:9443`; bare host otherwise.
            return if (hp.startsWith("[")) {
                val close = hp.indexOf(']')
                // For "[::1]:9443", close is 4 and the length 10 exceeds 6, and hp[5] is ':', so
                // the check passes. A bracketed host with no port digits fails here.
                require(close > 0 && hp.length > close + 2 && hp[close + 1] == ':') {
                    "malformed IPv6 host:port"
                }
                // The brackets are dropped, so the host is "::1" and the port is "9443".toInt().
                hp.substring(1, close) to hp.substring(close + 2).toInt()
            } else {
                // lastIndexOf is used so that only the final colon separates the port. A colon at
                // index 0, meaning an empty host, is rejected.
                val colon = hp.lastIndexOf(':')
                require(colon > 0) { "missing port" }
                // For "example.com:443" the colon is at index 11, which gives the host
                // "example.com" and the port 443.
                hp.substring(0, colon) to hp.substring(colon + 1).toInt()
            }
        }

        private fun pctDecode(s: String): String {
            val sb = StringBuilder(s.length)
            val bs = s.toByteArray(Charsets.US_ASCII)
            var i = 0
            val out = ArrayList<Byte>()
            while (i < bs.size) {
                val c = bs[i]
                if (c == '%'.code.toByte() && i + 2 < bs.size) {
                    // "%41" gives hi 4 and lo 1, which adds the byte 0x41. Non-hex digits fall
                    // through and keep the '%' as a literal.
                    val hi = bs[i + 1].toInt().toChar().digitToIntOrNull(16) ?: -1
                    val lo = bs[i + 2].toInt().toChar().digitToIntOrNull(16) ?: -1
                    if (hi >= 0 && lo >= 0) {
                        out.add(((hi shl 4) or lo).toByte())
                        i += 3
                        continue
                    }
                }
                // A '+' becomes a space, following form-encoding rules.
                if (c == '+'.code.toByte()) out.add(' '.code.toByte()) else out.add(c)
                i++
            }
            // Bytes are gathered first and decoded as UTF-8 at the end, so a multi-byte sequence
            // such as %D0%B0 joins into one character.
            return String(out.toByteArray(), Charsets.UTF_8)
        }

        private fun base64UrlDecode(s: String): ByteArray {
            // Trailing '=' is removed so the decoder always sees unpadded input, whether or not
            // the link carried padding.
            val clean = s.trimEnd('=')
            val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            return Base64.decode(clean, flags)
        }

        private fun hexDecode(s: String): ByteArray {
            // Every byte needs two hex digits. For example, "0a1b" decodes to the bytes 0x0a and
            // 0x1b.
            require(s.length % 2 == 0) { "odd hex length" }
            val out = ByteArray(s.length / 2)
            var i = 0
            while (i < out.size) {
                // Characters are read in pairs at i*2 and i*2+1, and a non-hex character throws at
                // once.
                val hi = s[i * 2].digitToIntOrNull(16) ?: throw IllegalArgumentException("$i")
                val lo = s[i * 2 + 1].digitToIntOrNull(16) ?: throw IllegalArgumentException("${i + 1}")
                out[i] = ((hi shl 4) or lo).toByte()
                i++
            }
            return out
        }
    }
}
