package ru.calneria.app.proxy

import android.content.Context
import android.content.SharedPreferences

import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicReference

import kotlinx.serialization.json.Json

import okhttp3.WebSocket

import ru.calneria.app.transport.ChannelSwitcher
import ru.calneria.app.util.DebugLog

/**
 * CRUD facade for the user's VLESS proxy list. Persists via SharedPreferences JSON and
 * holds a single "active" pointer. `connectTcp()` routes outbound TCP: if an active proxy
 * is set, the bytes flow through VLESS, otherwise through a forced/alt channel or a plain socket.
 */
object ProxyManager {
    private const val TAG = "PROXY"
    private const val PREFS = "calneria_proxies"
    private const val KEY_STORE = "store_v1"
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = false }

    private var prefs: SharedPreferences? = null
    /**
     * connectTcp is not synchronized and reads only this reference, never cached.
     */
    private val activeParsed = AtomicReference<VlessUrl?>(null)
    private var cached: ProxyStoreData = ProxyStoreData()

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        load()
        DebugLog.add(TAG, "init: ${cached.entries.size} proxies, active=${cached.activeId}")
    }

    private fun load() {
        val raw = prefs?.getString(KEY_STORE, null)
        // Missing, blank or undecodable JSON yields an empty store, and the next save overwrites
        // the stored value.
        cached = if (raw.isNullOrBlank()) ProxyStoreData()
        else try { json.decodeFromString(ProxyStoreData.serializer(), raw) }
        catch (e: Exception) { DebugLog.add(TAG, "load failed: ${e.message}, resetting"); ProxyStoreData() }
        val active = cached.activeId?.let { id -> cached.entries.firstOrNull { it.id == id } }
        // If the active URL no longer parses, activeParsed stays null and connectTcp goes direct,
        // while activeId stays set.
        activeParsed.set(active?.let { try { VlessUrl.parse(it.url) } catch (_: Exception) { null } })
    }

    private fun save() {
        // apply() writes asynchronously. Before init, prefs is null and changes stay only in
        // memory.
        prefs?.edit()?.putString(KEY_STORE, json.encodeToString(ProxyStoreData.serializer(), cached))?.apply()
    }

    @Synchronized fun list(): List<ProxyEntry> = cached.entries.toList()

    @Synchronized fun active(): ProxyEntry? {
        val id = cached.activeId ?: return null
        return cached.entries.firstOrNull { it.id == id }
    }

    @Synchronized fun add(url: String): ProxyEntry {
        // An unparseable URL throws before anything is stored. Duplicate URLs are accepted as
        // separate entries.
        val parsed = VlessUrl.parse(url)
        val entry = ProxyEntry(
            id = UUID.randomUUID().toString(),
            name = parsed.name ?: "${parsed.host}:${parsed.port}",
            url = url
        )
        cached = cached.copy(entries = cached.entries + entry)
        save()
        return entry
    }

    @Synchronized fun remove(id: String) {
        val wasActive = cached.activeId == id
        cached = cached.copy(
            entries = cached.entries.filterNot { it.id == id },
            activeId = if (wasActive) null else cached.activeId
        )
        // Removing an inactive id leaves activeParsed untouched. An unknown id changes nothing but
        // still saves.
        if (wasActive) activeParsed.set(null)
        save()
    }

    /**
     * Set the active proxy. If [id] is null, clears the active proxy and direct connectTcp
     * resumes being a plain Socket. Does NOT verify reachability here.
     */
    @Synchronized fun setActive(id: String?) {
        if (id != null) {
            val entry = cached.entries.firstOrNull { it.id == id }
                ?: throw IllegalArgumentException("proxy id not found: $id")
            // Parsing comes before any state change, so an invalid URL throws and the previous
            // active proxy stays in place.
            val parsed = VlessUrl.parse(entry.url)
            cached = cached.copy(activeId = id)
            activeParsed.set(parsed)
        } else {
            cached = cached.copy(activeId = null)
            activeParsed.set(null)
        }
        save()
    }

    /**
     * Opens a TCP connection honoring the user's proxy and channel choice.
     */
    fun connectTcp(host: String, port: Int, timeoutMs: Int = 15_000, dataPlane: Boolean = false): Connection {
        // The target is recorded before any route is tried, even if every route below fails.
        ChannelSwitcher.rememberTarget(host, port)
        val active = activeParsed.get()
        if (active != null) {
            try {
                val tunnel = VlessTunnel.connect(active, host, port)
                DebugLog.add(TAG, "tunneled $host:$port via ${active.host}:${active.port}")
                return Connection.Proxied(tunnel)
            } catch (e: Exception) {
                // A tunnel failure does not fail the call; the request continues over the forced,
                // direct or alt routes.
                DebugLog.add(TAG, "proxy connect failed (${e.message}), falling back to direct")
            }
        }

        // A forced channel is tried first; if it can't connect, direct is attempted.
        if (ChannelSwitcher.forcedChannelId != null) {
            val alt = ChannelSwitcher.connectAlt(host, port, dataPlane)
            // null means the forced channel could not connect. An exception thrown by connectAlt
            // here propagates without trying direct.
            if (alt != null) return alt
            DebugLog.add(TAG, "forced alt channel failed — fallback to direct")
            // fall through to direct
        }

        // Direct mode: try the primary, fall back to alt channels on failure.
        // ChannelSwitcher tracks which channel is live.
        return try {
            val s = Socket()
            s.connect(InetSocketAddress(host, port), timeoutMs)
            // Nagle is disabled once connected, so small writes go out immediately.
            s.tcpNoDelay = true
            ChannelSwitcher.markPrimary()
            Connection.Direct(s)
        } catch (e: Exception) {
            DebugLog.add(TAG, "direct connect failed (${e.message}); trying alt channels")
            val alt = try { ChannelSwitcher.connectAlt(
                host, port, dataPlane) } catch (altErr: Exception) {
                DebugLog.add(TAG, "alt channel attempt failed: ${altErr.message}"); null
            }
            if (alt != null) {
                DebugLog.add(TAG, "primary failed, alt channel UP — using alt for $host:$port (dataPlane=$dataPlane)")
                alt
            } else {
                DebugLog.add(TAG, "no alt channel available — propagating primary error")
                // The caller sees the primary socket's error, not the alt channel's.
                throw e
            }
        }
    }

    /** Either a plain [Socket], a [VlessTunnel], or a WebSocket-backed CDN channel. */
    sealed class Connection {
        abstract val input: InputStream
        abstract val output: OutputStream
        abstract fun close()

        class Direct(val socket: Socket) : Connection() {
            // Each access returns the socket's own stream; closing either stream closes the
            // socket.
            override val input: InputStream get() = socket.getInputStream()
            override val output: OutputStream get() = socket.getOutputStream()
            override fun close() { try { socket.close() } catch (_: Exception) {} }
        }

        class Proxied(val tunnel: VlessTunnel) : Connection() {
            override val input: InputStream get() = tunnel.input
            override val output: OutputStream get() = tunnel.output
            override fun close() { tunnel.close() }
        }

        /**
         * Connection over a WebSocket: incoming binary frames are queued into [incoming],
         * an empty frame marks end of stream.
         */
        class Cdn(
            private val ws: WebSocket,
            private val incoming: LinkedBlockingQueue<ByteArray>
        ) : Connection() {
            override val input: InputStream = CdnInputStream(incoming)
            override val output: OutputStream = CdnOutputStream(ws)
            /**
             * The empty frame wakes a reader blocked in take() and makes it return -1.
             */
            override fun close() { try { ws.close(1000, "client close") } catch (_: Exception) {}; incoming.offer(ByteArray(0)) }
        }
    }
}
