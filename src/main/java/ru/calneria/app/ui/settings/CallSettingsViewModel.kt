/*
 * Holds the call settings screen's state: each setting is a StateFlow seeded from one
 * SharedPreferences file, falling back to a DEF_ constant when nothing is stored. Each setter
 * updates its flow and persists the value. The video and audio quality setters also pass through
 * clearPreset, which relabels the preset as normal and schedules a server sync. applyPreset writes
 * a whole group of values plus the preset name in one editor. syncToServer waits 400 ms after the
 * last change, rebuilds the payload with CallSettings.load rather than from the flows, and sends
 * it to TransportManager.api.setCallPrefs on the IO dispatcher.
 */
package ru.calneria.app.ui.settings

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.util.DebugLog

/**
 * As an AndroidViewModel it gets the Application for preferences and for CallSettings.load, and
 * viewModelScope for the debounced sync.
 */
class CallSettingsViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        /**
         * All keys below live in this one file; the key strings are what is persisted, so renaming
         * one leaves values saved under the old string unread.
         */
        const val PREFS_NAME = "calneria_call_settings"

        const val KEY_RESOLUTION     = "resolution"
        const val KEY_FPS            = "fps"
        const val KEY_BITRATE_CAP    = "bitrate_cap"
        const val KEY_AUTO_ADAPT     = "auto_adapt"       // Boolean
        const val KEY_AUTO_CAMERA    = "auto_camera"      // Boolean
        const val KEY_MIRROR_SELF    = "mirror_self"      // Boolean
        const val KEY_DEFAULT_CAMERA = "default_camera"
        const val KEY_ECHO_CANCEL    = "echo_cancel"      // Boolean
        const val KEY_NOISE_SUPPRESS = "noise_suppress"   // Boolean
        /**
         * The 0 to 10 range is enforced only by setMicGain; a value already stored is read back
         * without clamping.
         */
        const val KEY_MIC_GAIN       = "mic_gain"         // 0 to 10
        const val KEY_AUDIO_QUALITY  = "audio_quality"    // "48khz", "24khz"
        const val KEY_AUDIO_OUTPUT   = "audio_output"
        const val KEY_WHO_CAN_CALL          = "who_can_call"
        const val KEY_SHOW_ON_LOCKSCREEN    = "show_on_lockscreen"     // Boolean
        const val KEY_MASK_VIDEO_TYPE       = "mask_video_type"        // Boolean
        const val KEY_PRESET         = "preset"             // "quality", "normal", "outdoor_eco", "outdoor_min", "voice_only"
        const val KEY_CALLS_VIA_PROXY = "calls_via_proxy"   // Boolean
        const val KEY_LOWER_ON_METERED = "vasya_call_lower_on_metered" // Boolean
        const val KEY_PREFER_RAW_PCM = "vasya_call_prefer_raw_pcm"     // Boolean

        // Defaults
        const val DEF_RESOLUTION     = "720p"
        /**
         * These defaults equal the values applyPreset writes for PRESET_NORMAL (720p, 30 fps,
         * unlimited, 48khz, auto adapt on), so with nothing stored the settings match the "normal"
         * preset label.
         */
        const val DEF_FPS            = 30
        const val DEF_BITRATE_CAP    = "unlimited"
        const val DEF_AUTO_ADAPT     = true
        const val DEF_AUTO_CAMERA    = true
        const val DEF_MIRROR_SELF    = true
        const val DEF_DEFAULT_CAMERA = "front"
        const val DEF_ECHO_CANCEL    = true
        const val DEF_NOISE_SUPPRESS = true
        const val DEF_MIC_GAIN       = 0
        const val DEF_AUDIO_QUALITY  = "48khz"
        const val DEF_AUDIO_OUTPUT   = "earpiece"
        const val DEF_WHO_CAN_CALL          = "everyone"
        const val DEF_SHOW_ON_LOCKSCREEN    = true
        const val DEF_MASK_VIDEO_TYPE       = false
        const val DEF_PRESET         = "normal"
        const val DEF_CALLS_VIA_PROXY = false
        const val DEF_LOWER_ON_METERED = true
        const val DEF_PREFER_RAW_PCM = false

        // Presets
        const val PRESET_VOICE_ONLY   = "voice_only"
        const val PRESET_QUALITY      = "quality"
        const val PRESET_NORMAL       = "normal"
        const val PRESET_OUTDOOR_ECO  = "outdoor_eco"
        const val PRESET_OUTDOOR_MIN  = "outdoor_min"
    }

    /**
     * Only the most recent sync is kept; each syncToServer call cancels this job before replacing
     * it, so at most one sync is waiting at a time.
     */
    private var syncJob: Job? = null

    /**
     * Preferences are read once, here and in the flow initializers; later writes to the file from
     * outside this ViewModel do not reach the flows.
     */
    private val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // State flows
    private val _resolution  = MutableStateFlow(prefs.getString(KEY_RESOLUTION, DEF_RESOLUTION) ?: DEF_RESOLUTION)
    val resolution: StateFlow<String> = _resolution.asStateFlow()

    private val _fps = MutableStateFlow(prefs.getInt(KEY_FPS, DEF_FPS))
    val fps: StateFlow<Int> = _fps.asStateFlow()

    private val _bitrateCap = MutableStateFlow(prefs.getString(KEY_BITRATE_CAP, DEF_BITRATE_CAP) ?: DEF_BITRATE_CAP)
    val bitrateCap: StateFlow<String> = _bitrateCap.asStateFlow()

    private val _autoAdapt   = MutableStateFlow(prefs.getBoolean(KEY_AUTO_ADAPT, DEF_AUTO_ADAPT))
    val autoAdapt: StateFlow<Boolean> = _autoAdapt.asStateFlow()

    private val _autoCamera  = MutableStateFlow(prefs.getBoolean(KEY_AUTO_CAMERA, DEF_AUTO_CAMERA))
    val autoCamera: StateFlow<Boolean> = _autoCamera.asStateFlow()

    private val _mirrorSelf  = MutableStateFlow(prefs.getBoolean(KEY_MIRROR_SELF, DEF_MIRROR_SELF))
    val mirrorSelf: StateFlow<Boolean> = _mirrorSelf.asStateFlow()

    private val _defaultCamera = MutableStateFlow(prefs.getString(KEY_DEFAULT_CAMERA, DEF_DEFAULT_CAMERA) ?: DEF_DEFAULT_CAMERA)
    val defaultCamera: StateFlow<String> = _defaultCamera.asStateFlow()

    private val _echoCancel    = MutableStateFlow(prefs.getBoolean(KEY_ECHO_CANCEL, DEF_ECHO_CANCEL))
    val echoCancel: StateFlow<Boolean> = _echoCancel.asStateFlow()

    private val _noiseSuppress = MutableStateFlow(prefs.getBoolean(KEY_NOISE_SUPPRESS, DEF_NOISE_SUPPRESS))
    val noiseSuppress: StateFlow<Boolean> = _noiseSuppress.asStateFlow()

    private val _micGain = MutableStateFlow(prefs.getInt(KEY_MIC_GAIN, DEF_MIC_GAIN))
    val micGain: StateFlow<Int> = _micGain.asStateFlow()

    private val _audioQuality = MutableStateFlow(prefs.getString(KEY_AUDIO_QUALITY, DEF_AUDIO_QUALITY) ?: DEF_AUDIO_QUALITY)
    val audioQuality: StateFlow<String> = _audioQuality.asStateFlow()

    private val _audioOutput  = MutableStateFlow(prefs.getString(KEY_AUDIO_OUTPUT, DEF_AUDIO_OUTPUT) ?: DEF_AUDIO_OUTPUT)
    val audioOutput: StateFlow<String> = _audioOutput.asStateFlow()

    private val _whoCanCall = MutableStateFlow(prefs.getString(KEY_WHO_CAN_CALL, DEF_WHO_CAN_CALL) ?: DEF_WHO_CAN_CALL)
    val whoCanCall: StateFlow<String> = _whoCanCall.asStateFlow()

    private val _showOnLockscreen = MutableStateFlow(prefs.getBoolean(KEY_SHOW_ON_LOCKSCREEN, DEF_SHOW_ON_LOCKSCREEN))
    val showOnLockscreen: StateFlow<Boolean> = _showOnLockscreen.asStateFlow()

    private val _maskVideoType = MutableStateFlow(prefs.getBoolean(KEY_MASK_VIDEO_TYPE, DEF_MASK_VIDEO_TYPE))
    val maskVideoType: StateFlow<Boolean> = _maskVideoType.asStateFlow()

    private val _preset = MutableStateFlow(prefs.getString(KEY_PRESET, DEF_PRESET) ?: DEF_PRESET)
    val preset: StateFlow<String> = _preset.asStateFlow()

    private val _callsViaProxy = MutableStateFlow(prefs.getBoolean(KEY_CALLS_VIA_PROXY, DEF_CALLS_VIA_PROXY))
    val callsViaProxy: StateFlow<Boolean> = _callsViaProxy.asStateFlow()

    private val _lowerOnMetered = MutableStateFlow(prefs.getBoolean(KEY_LOWER_ON_METERED, DEF_LOWER_ON_METERED))
    val lowerOnMetered: StateFlow<Boolean> = _lowerOnMetered.asStateFlow()

    private val _preferRawPcm = MutableStateFlow(prefs.getBoolean(KEY_PREFER_RAW_PCM, DEF_PREFER_RAW_PCM))
    val preferRawPcm: StateFlow<Boolean> = _preferRawPcm.asStateFlow()

    // Setters persist immediately; quality-related ones reset the preset to normal
    fun setResolution(v: String) {
        // The flow changes first so collectors see the new value at once; apply() updates the
        // in-memory preferences immediately and writes to disk in the background.
        _resolution.value = v; prefs.edit().putString(KEY_RESOLUTION, v).apply()
        // Called after the value is persisted, so the sync it schedules starts from the new
        // setting.
        clearPreset()
    }

    fun setFps(v: Int) {
        _fps.value = v; prefs.edit().putInt(KEY_FPS, v).apply()
        clearPreset()
    }

    fun setBitrateCap(v: String) {
        _bitrateCap.value = v; prefs.edit().putString(KEY_BITRATE_CAP, v).apply()
        clearPreset()
    }

    fun setAutoAdapt(v: Boolean) {
        _autoAdapt.value = v; prefs.edit().putBoolean(KEY_AUTO_ADAPT, v).apply()
        clearPreset()
    }

    fun setAutoCamera(v: Boolean) {
        _autoCamera.value = v; prefs.edit().putBoolean(KEY_AUTO_CAMERA, v).apply()
        // auto_camera does NOT reset preset
    }

    /**
     * Mirroring, default camera, echo cancel, noise suppression and mic gain are local only: they
     * persist but neither relabel the preset nor schedule a server sync.
     */
    fun setMirrorSelf(v: Boolean) {
        _mirrorSelf.value = v; prefs.edit().putBoolean(KEY_MIRROR_SELF, v).apply()
    }

    fun setDefaultCamera(v: String) {
        _defaultCamera.value = v; prefs.edit().putString(KEY_DEFAULT_CAMERA, v).apply()
    }

    fun setEchoCancel(v: Boolean) {
        _echoCancel.value = v; prefs.edit().putBoolean(KEY_ECHO_CANCEL, v).apply()
    }

    fun setNoiseSuppress(v: Boolean) {
        _noiseSuppress.value = v; prefs.edit().putBoolean(KEY_NOISE_SUPPRESS, v).apply()
    }

    fun setMicGain(v: Int) {
        // Out-of-range input is clamped rather than rejected, for example 15 becomes 10 and -3
        // becomes 0, and the clamped value is what is both emitted and stored.
        val clamped = v.coerceIn(0, 10)
        _micGain.value = clamped; prefs.edit().putInt(KEY_MIC_GAIN, clamped).apply()
    }

    fun setAudioQuality(v: String) {
        // Audio quality belongs to the preset group, so changing it relabels the preset and syncs
        // like the video settings.
        _audioQuality.value = v; prefs.edit().putString(KEY_AUDIO_QUALITY, v).apply()
        clearPreset()
    }

    /**
     * Audio output through lower-on-metered are also local only: no preset change and no server
     * sync.
     */
    fun setAudioOutput(v: String) {
        _audioOutput.value = v; prefs.edit().putString(KEY_AUDIO_OUTPUT, v).apply()
    }

    fun setWhoCanCall(v: String) {
        _whoCanCall.value = v; prefs.edit().putString(KEY_WHO_CAN_CALL, v).apply()
    }

    fun setShowOnLockscreen(v: Boolean) {
        _showOnLockscreen.value = v; prefs.edit().putBoolean(KEY_SHOW_ON_LOCKSCREEN, v).apply()
    }

    fun setMaskVideoType(v: Boolean) {
        _maskVideoType.value = v; prefs.edit().putBoolean(KEY_MASK_VIDEO_TYPE, v).apply()
    }

    fun setCallsViaProxy(v: Boolean) {
        _callsViaProxy.value = v; prefs.edit().putBoolean(KEY_CALLS_VIA_PROXY, v).apply()
    }

    fun setLowerOnMetered(v: Boolean) {
        _lowerOnMetered.value = v; prefs.edit().putBoolean(KEY_LOWER_ON_METERED, v).apply()
    }

    // Written synchronously with commit() before syncing to the server
    fun setPreferRawPcm(v: Boolean) {
        // Unlike the quality setters, this one leaves the preset label alone but still syncs;
        // commit() blocks the calling thread until the write finishes, and its boolean result is
        // not checked.
        _preferRawPcm.value = v
        prefs.edit().putBoolean(KEY_PREFER_RAW_PCM, v).commit()
        syncToServer()
    }

    /**
     * Apply a named preset: sets all group values at once and marks the result as a known preset.
     * After applying, manual changes will reset the preset back to normal.
     */
    fun applyPreset(name: String) {
        // One editor collects every put and is applied once at the end, so the stored group
        // changes together, while the flows are set one by one and collectors may briefly see a
        // mix of old and new values.
        val pEd = prefs.edit()
        // Example: "outdoor_eco" gives 480p, 15 fps, a 500kbit cap, 24khz audio and auto adapt on,
        // then stores preset "outdoor_eco" and schedules a sync.
        when (name) {
            PRESET_QUALITY -> {
                _resolution.value = "1080p"; pEd.putString(KEY_RESOLUTION, "1080p")
                _fps.value = 60;             pEd.putInt(KEY_FPS, 60)
                _bitrateCap.value = "unlimited"; pEd.putString(KEY_BITRATE_CAP, "unlimited")
                _audioQuality.value = "48khz"; pEd.putString(KEY_AUDIO_QUALITY, "48khz")
                _autoAdapt.value = false;    pEd.putBoolean(KEY_AUTO_ADAPT, false)
            }
            PRESET_NORMAL -> {
                _resolution.value = "720p";   pEd.putString(KEY_RESOLUTION, "720p")
                _fps.value = 30;              pEd.putInt(KEY_FPS, 30)
                _bitrateCap.value = "unlimited"; pEd.putString(KEY_BITRATE_CAP, "unlimited")
                _audioQuality.value = "48khz"; pEd.putString(KEY_AUDIO_QUALITY, "48khz")
                _autoAdapt.value = true;      pEd.putBoolean(KEY_AUTO_ADAPT, true)
            }
            PRESET_OUTDOOR_ECO -> {
                _resolution.value = "480p";    pEd.putString(KEY_RESOLUTION, "480p")
                _fps.value = 15;               pEd.putInt(KEY_FPS, 15)
                _bitrateCap.value = "500kbit";  pEd.putString(KEY_BITRATE_CAP, "500kbit")
                _audioQuality.value = "24khz"; pEd.putString(KEY_AUDIO_QUALITY, "24khz")
                _autoAdapt.value = true;       pEd.putBoolean(KEY_AUTO_ADAPT, true)
            }
            PRESET_OUTDOOR_MIN -> {
                _resolution.value = "360p";    pEd.putString(KEY_RESOLUTION, "360p")
                _fps.value = 15;               pEd.putInt(KEY_FPS, 15)
                _bitrateCap.value = "500kbit";  pEd.putString(KEY_BITRATE_CAP, "500kbit")
                _audioQuality.value = "24khz"; pEd.putString(KEY_AUDIO_QUALITY, "24khz")
                _autoAdapt.value = true;       pEd.putBoolean(KEY_AUTO_ADAPT, true)
            }
            // The current resolution, fps, cap, audio quality and auto adapt values are kept as
            // they are.
            PRESET_VOICE_ONLY -> {
                // No values to change; only the preset name is stored.
            }
            else -> return  // unknown preset, ignore
        }
        // Flows are written directly rather than through the setters, so clearPreset is not
        // triggered and the new name is not immediately overwritten with normal.
        _preset.value = name
        pEd.putString(KEY_PRESET, name).apply()
        syncToServer()
    }

    /** Resets the preset to normal and syncs (call after any manual advanced change). */
    private fun clearPreset() {
        // The label only becomes normal; values stay as they are. After applyPreset("quality")
        // then setFps(30), preset reads normal while resolution is still 1080p.
        if (_preset.value != PRESET_NORMAL) {
            _preset.value = PRESET_NORMAL
            prefs.edit().putString(KEY_PRESET, PRESET_NORMAL).apply()
        }
        // Runs even when the preset was already normal, because the changed value itself still has
        // to reach the server.
        syncToServer()
    }

    // Server sync: debounced, a newer change cancels the pending sync
    private fun syncToServer() {
        // Cancelling while the job is still in delay ends it quietly, since delay sits outside the
        // try.
        syncJob?.cancel()
        // viewModelScope is cancelled when the ViewModel is cleared, so a sync still waiting at
        // that moment never runs.
        syncJob = viewModelScope.launch {
            // Example: setResolution, then setFps 100 ms later, produces one sync about 400 ms
            // after setFps, carrying both changes.
            delay(400L)  // wait 400ms after last change before syncing
            try {
                // CallSettings.load runs in the launching context, which for viewModelScope is the
                // main thread; only the network call moves to IO.
                val cs = CallSettings.load(getApplication())
                withContext(Dispatchers.IO) {
                    TransportManager.api.setCallPrefs(
                        cs.preset,
                        cs.actualBitrateBps,
                        cs.resolution,
                        cs.fps,
                        cs.preferRawPcm
                    )
                }
                DebugLog.add("CALL-SETTINGS", "set_call_prefs synced: preset=${cs.preset} cap=${cs.actualBitrateBps} res=${cs.resolution} fps=${cs.fps} preferRawPcm=${cs.preferRawPcm}")
            } catch (e: Exception) {
                // A failure is only logged, with no retry; the server catches up the next time a
                // syncing change is made.
                DebugLog.add("CALL-SETTINGS", "set_call_prefs sync failed (non-critical): ${e.message}")
            }
        }
    }
}
