/*
 * Plays a short beep after a scan.
 */
package util

import android.media.AudioManager
import android.media.ToneGenerator

/**
 * The cue of a successful read or capture: a short beep. It needs no activity and may be played
 * from any thread.
 */
object ScanFeedback {
    /**
     * Created on the first play; if the device refuses a tone generator, play stays silent.
     */
    private val tone: ToneGenerator? by lazy {
        try {
            ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
        } catch (e: RuntimeException) {
            null // no audio output to beep on
        }
    }

    fun play() {
        tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
    }
}
