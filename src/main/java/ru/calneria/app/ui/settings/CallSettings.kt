/*
 * Reads call settings from a private SharedPreferences file and derives video encoding parameters
 * from them. On its first run against a given preferences file, load checks for low RAM and may
 * write a reduced preset. It then reads every key with a fallback default. Resolution sets the
 * frame size and base bitrate, frame rate scales that bitrate, and the cap string clamps it. The
 * returned CallSettings is a fixed snapshot, so later preference writes show up only after calling
 * load again.
 */
package ru.calneria.app.ui.settings

import android.content.Context
import ru.calneria.app.util.DebugLog
import ru.calneria.app.util.DeviceCapabilities

/**
 * Holds both the stored choices and values computed in load (videoWidth, videoHeight,
 * targetBitrateBps, actualBitrateBps, codecProfile), which are never written back to preferences.
 */
data class CallSettings(
    val resolution: String,
    val fps: Int,
    val bitrateCap: String,
    val autoAdapt: Boolean,
    val videoWidth: Int,
    val videoHeight: Int,
    val targetBitrateBps: Int,
    val actualBitrateBps: Int,
    val codecProfile: String,
    val autoCamera: Boolean,
    val mirrorSelf: Boolean,
    val defaultCamera: String,
    val echoCancel: Boolean,
    val noiseSuppress: Boolean,
    val micGain: Int,
    val audioQuality: String,
    val audioOutput: String,
    val whoCanCall: String,
    val showOnLockscreen: Boolean,
    val maskVideoType: Boolean,
    val preset: String,
    val callsViaProxy: Boolean,
    val lowerOnMetered: Boolean,
    val preferRawPcm: Boolean
) {
    /**
     * True when the preset is voice_only or when maskVideoType is set, whichever preset is stored.
     */
    val voiceOnly: Boolean get() = preset == "voice_only" || maskVideoType

    companion object {
        const val PREFS_NAME = "calneria_call_settings"
        private const val KEY_RESOLUTION = "resolution"
        private const val KEY_FPS = "fps"
        private const val KEY_BITRATE_CAP = "bitrate_cap"
        private const val KEY_AUTO_ADAPT = "auto_adapt"
        private const val KEY_AUTO_CAMERA = "auto_camera"
        private const val KEY_MIRROR_SELF = "mirror_self"
        private const val KEY_DEFAULT_CAMERA = "default_camera"
        private const val KEY_ECHO_CANCEL = "echo_cancel"
        private const val KEY_NOISE_SUPPRESS = "noise_suppress"
        private const val KEY_MIC_GAIN = "mic_gain"
        private const val KEY_AUDIO_QUALITY = "audio_quality"
        private const val KEY_AUDIO_OUTPUT = "audio_output"
        private const val KEY_WHO_CAN_CALL = "who_can_call"
        private const val KEY_SHOW_ON_LOCKSCREEN = "show_on_lockscreen"
        private const val KEY_MASK_VIDEO_TYPE = "mask_video_type"
        private const val KEY_PRESET = "preset"
        private const val KEY_CALLS_VIA_PROXY = "calls_via_proxy"
        private const val KEY_LOWER_ON_METERED = "vasya_call_lower_on_metered"
        private const val KEY_PREFER_RAW_PCM = "vasya_call_prefer_raw_pcm"

        fun load(context: Context): CallSettings {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // Apply the outdoor_eco preset once on low-RAM devices. The bootstrap flag keeps
            // a later choice by the user from being overridden on subsequent loads.
            // commit() writes the preset synchronously before the values are read below.
            if (!prefs.contains("preset_bootstrapped")) {
                // On low-RAM devices the preset values and the bootstrap flag go in one commit, so
                // the reads below already see outdoor_eco on this very call.
                if (DeviceCapabilities.isLowRamDevice(context.applicationContext)) {
                    prefs.edit()
                        .putString(KEY_PRESET, "outdoor_eco")
                        .putString(KEY_RESOLUTION, "480p")
                        .putInt(KEY_FPS, 15)
                        .putString(KEY_BITRATE_CAP, "500kbit")
                        .putString(KEY_AUDIO_QUALITY, "24khz")
                        .putBoolean(KEY_AUTO_ADAPT, true)
                        .putBoolean("preset_bootstrapped", true)
                        .commit()
                    DebugLog.add("CALL-SETTINGS", "low-RAM device detected — applied outdoor_eco preset by default")
                } else {
                    // Other devices only record the flag, and apply() is enough because nothing
                    // read in this call depends on it.
                    prefs.edit().putBoolean("preset_bootstrapped", true).apply()
                }
            }

            // An unrecognised stored resolution still yields a usable result, because the when
            // branches below fall back to 1280x720 and 2 Mbps.
            val resolution = prefs.getString(KEY_RESOLUTION, "720p") ?: "720p"
            val fps = prefs.getInt(KEY_FPS, 30)
            val bitrateCap = prefs.getString(KEY_BITRATE_CAP, "unlimited") ?: "unlimited"
            // Heights 368 and 1088 are 360 and 1080 rounded up to the next multiple of 16, while
            // 480 and 720 already are multiples of 16.
            val (w, h) = when (resolution) {
                "360p" -> 640 to 368
                "480p" -> 640 to 480
                "720p" -> 1280 to 720
                "1080p" -> 1920 to 1088
                else -> 1280 to 720
            }
            val baseBps = when (resolution) { "360p" -> 600_000; "480p" -> 900_000; "720p" -> 2_000_000; "1080p" -> 4_000_000; else -> 2_000_000 }
            // Only 15 and 60 fps change the multiplier, so any other stored value, such as 24 or
            // 30, keeps the base bitrate.
            val fpsMult = when (fps) { 15 -> 0.75; 60 -> 1.4; else -> 1.0 }
            // Example: the outdoor_eco preset (480p, 15 fps) gives 900_000 * 0.75 = 675_000 bps as
            // the target.
            val target = (baseBps * fpsMult).toInt()
            // Any cap string other than the two known ones, including unlimited, maps to
            // Int.MAX_VALUE, so minOf then keeps the target unchanged.
            val capBps = when (bitrateCap) { "500kbit" -> 500_000; "2mbit" -> 2_000_000; else -> Int.MAX_VALUE }
            // Continuing the example, the 500kbit cap makes actual 500_000 while targetBitrateBps
            // stays 675_000.
            val actual = minOf(target, capBps)
            // Only the two lower resolutions get Baseline. 720p, 1080p and unknown values get
            // Main.
            val codecProfile = if (resolution == "360p" || resolution == "480p") "Baseline" else "Main"
            return CallSettings(
                resolution = resolution,
                fps = fps,
                bitrateCap = bitrateCap,
                autoAdapt = prefs.getBoolean(KEY_AUTO_ADAPT, true),
                videoWidth = w,
                videoHeight = h,
                targetBitrateBps = target,
                actualBitrateBps = actual,
                codecProfile = codecProfile,
                autoCamera = prefs.getBoolean(KEY_AUTO_CAMERA, true),
                mirrorSelf = prefs.getBoolean(KEY_MIRROR_SELF, true),
                defaultCamera = prefs.getString(KEY_DEFAULT_CAMERA, "front") ?: "front",
                echoCancel = prefs.getBoolean(KEY_ECHO_CANCEL, true),
                noiseSuppress = prefs.getBoolean(KEY_NOISE_SUPPRESS, true),
                micGain = prefs.getInt(KEY_MIC_GAIN, 0).coerceIn(0, 10),
                audioQuality = prefs.getString(KEY_AUDIO_QUALITY, "48khz") ?: "48khz",
                audioOutput = prefs.getString(KEY_AUDIO_OUTPUT, "earpiece") ?: "earpiece",
                whoCanCall = prefs.getString(KEY_WHO_CAN_CALL, "everyone") ?: "everyone",
                showOnLockscreen = prefs.getBoolean(KEY_SHOW_ON_LOCKSCREEN, true),
                maskVideoType = prefs.getBoolean(KEY_MASK_VIDEO_TYPE, false),
                preset = prefs.getString(KEY_PRESET, "normal") ?: "normal",
                callsViaProxy = prefs.getBoolean(KEY_CALLS_VIA_PROXY, false),
                lowerOnMetered = prefs.getBoolean(KEY_LOWER_ON_METERED, true),
                preferRawPcm = prefs.getBoolean(KEY_PREFER_RAW_PCM, false)
            )
        }
    }
}
