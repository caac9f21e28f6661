/*
 * Keeps an in-memory list of alternative channels, loaded at init from the last saved server list
 * or, if nothing was saved, from a JSON file bundled in the app assets. Both sources use one
 * format: an object whose "channels" array holds the entries. Call init first; until then the
 * store cannot reach prefs or assets, the list stays empty and server updates are held only in
 * memory. updateFromServer replaces the list and saves its raw text only when parsing yields at
 * least one channel.
 */
package ru.calneria.app.transport

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.util.DebugLog

/**
 * Хранилище списка [AltChannel] с персистом и seed-файлом из apk.
 *
 * Источники:
 *  - персист из [KEY_LIST] — последний принятый от сервера список (заменяется
 *    целиком через [updateFromServer]);
 *  - seed-файл [SEED_ASSET] из apk — стартовый список, пока персиста нет. */
object AltChannelStore {

    private const val PREFS = "calneria_alt_channels"
    private const val KEY_LIST = "list_json_v1"
    private const val SEED_ASSET = "alt_channels_seed.json"
    private const val TAG = "ALTCH"

    private val json = Json { ignoreUnknownKeys = true }
    private var appContext: Context? = null
    /**
     * Volatile so that a list swapped in whole by updateFromServer on one thread is seen by
     * channels() on another.
     */
    @Volatile
    private var cached: List<AltChannel> = emptyList()

    /** Грузит сохранённый список или seed-файл из apk. */
    fun init(context: Context) {
        appContext = context.applicationContext
        val p = prefs()
        val persisted = p?.getString(KEY_LIST, null)
        // A saved string is used even if it no longer parses; the list then ends up empty and the
        // seed is not read.
        cached = parse(persisted ?: readSeed())
        DebugLog.add(TAG, "init: ${cached.size} channels (${if (persisted != null) "cache" else "seed"})")
    }

    /**
     * Returns a freshly sorted copy on each call; the sort is stable, so equal priorities keep
     * their file order.
     */
    fun channels(): List<AltChannel> = cached.sortedBy { it.priority }

    /** Заменяет список присланным сервером и сохраняет его в персист.
     * Пустой/битый список — текущий сохраняется. */
    fun updateFromServer(listJson: String) {
        val parsed = parse(listJson)
        if (parsed.isEmpty()) {
            DebugLog.add(TAG, "server list empty/invalid — keeping current ${cached.size}")
            return
        }
        cached = parsed
        // Saves the received text unchanged, not a re-serialized form; apply() writes in the
        // background.
        prefs()?.edit()?.putString(KEY_LIST, listJson)?.apply()
        DebugLog.add(TAG, "updated from server: ${parsed.size} channels")
    }

    private fun prefs(): SharedPreferences? =
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun readSeed(): String = try {
        // "{}" has no "channels" key, so it parses to an empty list.
        appContext?.assets?.open(SEED_ASSET)?.bufferedReader()?.use { it.readText() } ?: "{}"
    } catch (e: Exception) {
        DebugLog.add(TAG, "seed read failed: ${e.message}")
        "{}"
    }

    private fun parse(listJson: String): List<AltChannel> = try {
        // A top-level value that is not an object throws; the catch below turns that into an empty
        // list.
        val arr = json.parseToJsonElement(listJson).jsonObject["channels"]?.jsonArray ?: return emptyList()
        arr.mapNotNull {
            // A single non-object entry throws here and drops the whole list, not just that entry.
            val o = it.jsonObject
            // Entries without id or transport are skipped; {"id":"a","transport":"x"} gives name
            // "a" and priority 999.
            val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val transport = o["transport"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            AltChannel(
                id = id,
                name = o["name"]?.jsonPrimitive?.contentOrNull ?: id,
                priority = o["priority"]?.jsonPrimitive?.intOrNull ?: 999,
                transport = transport,
                rawJson = o.toString(),
            )
        }
    } catch (e: Exception) {
        DebugLog.add(TAG, "parse failed: ${e.message}")
        emptyList()
    }
}
