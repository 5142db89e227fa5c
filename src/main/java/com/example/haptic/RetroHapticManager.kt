/*
 * Plays short vibration effects for eating, evolving and crashing. The vibrator is looked up once
 * at construction, through VibratorManager on Android 12 and later and through the older service
 * otherwise, and may be null. Each public effect returns early when isVibrationEnabled is false.
 * Otherwise it passes a duration, or a timings and amplitudes pattern, to a private helper that
 * picks the API by SDK level.
 */
package com.example.haptic

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

class RetroHapticManager(private val context: Context) {
    private val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
        vibratorManager?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    /**
     * Checked by every effect before it vibrates, so flipping it silences calls made after the
     * change.
     */
    var isVibrationEnabled: Boolean = true

    /**
     * Short single pulse when eating.
     */
    fun vibrateEat() {
        if (!isVibrationEnabled) return
        vibrate(30, 80)
    }

    /**
     * Quick double pulse, the second one stronger, when evolving.
     */
    fun vibrateEvolve() {
        if (!isVibrationEnabled) return
        // Timings alternate off and on starting with a 0 ms delay, and amplitudes pair with them
        // index by index: 50 ms at 140, 50 ms off, then 100 ms at 240.
        val timings = longArrayOf(0, 50, 50, 100)
        val amplitudes = intArrayOf(0, 140, 0, 240)
        vibratePattern(timings, amplitudes)
    }

    /**
     * Strong double pulse on a crash.
     */
    fun vibrateCrash() {
        if (!isVibrationEnabled) return
        val timings = longArrayOf(0, 120, 50, 120)
        val amplitudes = intArrayOf(0, 255, 0, 255)
        vibratePattern(timings, amplitudes)
    }

    private fun vibrate(milliseconds: Long, amplitude: Int) {
        vibrator?.let {
            if (it.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        it.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude))
                    } catch (e: Exception) {
                        // If the one-shot effect throws, this falls back to a plain timed
                        // vibration with no amplitude.
                        it.vibrate(milliseconds)
                    }
                } else {
                    @Suppress("DEPRECATION")
                    it.vibrate(milliseconds)
                }
            }
        }
    }

    private fun vibratePattern(timings: LongArray, amplitudes: IntArray) {
        vibrator?.let {
            if (it.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        // A repeat index of -1 plays the pattern once, and the fallback keeps the
                        // timings but drops the amplitudes.
                        it.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
                    } catch (e: Exception) {
                        it.vibrate(timings, -1)
                    }
                } else {
                    @Suppress("DEPRECATION")
                    it.vibrate(timings, -1)
                }
            }
        }
    }
}
