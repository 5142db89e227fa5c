package com.example.sound

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.SystemClock
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * Retro sound made on the fly: square and triangle tones as 8-bit PCM written to AudioTrack, so
 * no audio files are shipped. Effects play on the caller's thread; the music has its own.
 */
class RetroSoundManager {
    private class Effect(val track: AudioTrack, val endsAt: Long)

    private var soundEnabled = true
    private val effects = mutableListOf<Effect>()

    @Volatile
    private var frenzyActive = false

    @Volatile
    private var bgmThread: Thread? = null

    val isBgmRunning: Boolean
        get() = bgmThread != null

    fun setSoundEnabled(enabled: Boolean) {
        soundEnabled = enabled
        if (!enabled) {
            stopBgm()
            cancelAllSounds()
        }
    }

    fun setFrenzyActive(active: Boolean) {
        frenzyActive = active
    }

    fun playEatSound() = playEffect(true, 880.0 to 40, 1320.0 to 60)

    fun playIceSound() = playEffect(false, 1568.0 to 60, 1175.0 to 60, 784.0 to 120)

    fun playFrenzySound() = playEffect(true, 440.0 to 40, 660.0 to 40, 880.0 to 40, 1100.0 to 60)

    fun playEvolveSound() = playEffect(false, 523.0 to 90, 659.0 to 90, 784.0 to 90, 1047.0 to 180)

    fun playCrashSound() = playEffect(true, 220.0 to 80, 150.0 to 120, 90.0 to 200)

    fun playPortaledSound() = playEffect(false, 300.0 to 50, 600.0 to 50, 1200.0 to 80)

    /**
     * Loops the tune on a thread of its own until stopBgm; frenzy halves each note's length.
     */
    fun startBgm() {
        if (!soundEnabled || bgmThread != null) return
        bgmThread = thread(isDaemon = true, name = "retro-bgm") {
            val track = newTrack(AudioTrack.MODE_STREAM, 4 * SAMPLE_RATE * NOTE_MS / 1000)
            track.play()
            var note = 0
            while (bgmThread == Thread.currentThread()) {
                val noteMs = if (frenzyActive) NOTE_MS / 2 else NOTE_MS
                val pcm = tones(false, MELODY[note % MELODY.size] to noteMs)
                track.write(pcm, 0, pcm.size)
                note++
                // The buffer holds four notes, so waiting half a note never starves it.
                Thread.sleep(noteMs / 2L)
            }
            track.stop()
            track.release()
        }
    }

    fun stopBgm() {
        bgmThread = null
    }

    fun pauseBgm() = stopBgm()

    fun cancelAllSounds() {
        for (effect in effects) {
            effect.track.stop()
            effect.track.release()
        }
        effects.clear()
    }

    private fun playEffect(square: Boolean, vararg notes: Pair<Double, Int>) {
        if (!soundEnabled) return
        val now = SystemClock.uptimeMillis()
        // Effects that have finished sounding are released before a new one starts.
        effects.removeAll { effect -> (effect.endsAt < now).also { if (it) effect.track.release() } }
        val pcm = tones(square, *notes)
        val track = newTrack(AudioTrack.MODE_STATIC, pcm.size)
        track.write(pcm, 0, pcm.size)
        track.play()
        effects.add(Effect(track, now + pcm.size * 1000L / SAMPLE_RATE))
    }

    /**
     * Unsigned 8-bit mono samples of each (frequency, milliseconds) note in turn, each fading out
     * so that notes do not click.
     */
    private fun tones(square: Boolean, vararg notes: Pair<Double, Int>): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        for ((freq, ms) in notes) {
            val n = SAMPLE_RATE * ms / 1000
            for (i in 0 until n) {
                val phase = (i * freq / SAMPLE_RATE) % 1.0
                val wave = if (square) (if (phase < 0.5) 1.0 else -1.0) else 4 * abs(phase - 0.5) - 1
                out.write((128 + wave * VOLUME * (n - i) / n).toInt())
            }
        }
        return out.toByteArray()
    }

    private fun newTrack(mode: Int, bytes: Int) = AudioTrack(
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build(),
        AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_8BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build(),
        bytes,
        mode,
        AudioManager.AUDIO_SESSION_ID_GENERATE
    )

    private companion object {
        const val SAMPLE_RATE = 22050
        const val VOLUME = 60.0
        const val NOTE_MS = 180
        val MELODY = doubleArrayOf(
            262.0, 311.0, 392.0, 311.0, 262.0, 311.0, 392.0, 466.0,
            349.0, 415.0, 523.0, 415.0, 392.0, 311.0, 392.0, 294.0
        )
    }
}
