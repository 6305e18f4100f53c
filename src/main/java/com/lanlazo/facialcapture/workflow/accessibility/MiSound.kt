/*
 * Gives capture feedback. playCameraSound plays the system camera-click file at the notification
 * stream's volume and skips it when that volume is zero. vibrate runs a 300 ms one-shot vibration
 * on devices that have a vibrator, using VibrationEffect on Android O and later and the older
 * duration call below that.
 */
package com.lanlazo.facialcapture.workflow.accessibility

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

object MiSound {
    private val CAMERA_SOUND_URI = Uri.parse("file:///system/media/audio/ui/camera_click.ogg")

    @JvmStatic
    fun playCameraSound(context: Context) {
        val volume = getNotificationVolume(context)
        if (volume > 0) {
            // MediaPlayer.create returns null when the file cannot be loaded, and then nothing
            // plays.
            MediaPlayer.create(context, CAMERA_SOUND_URI)?.let { soundPlayer ->
                soundPlayer.setOnPreparedListener {
                    it.setVolume(volume.toFloat(), volume.toFloat())
                    it.start()
                }
                // The player releases itself once playback completes.
                soundPlayer.setOnCompletionListener { it.release() }
            }
        }
    }

    @JvmStatic
    fun vibrate(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (vibrator.hasVibrator()) {
            val duration = 300L
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(duration)
            }
        }
    }

    /**
     * Returns the notification stream's current volume index, where 0 means muted.
     */
    private fun getNotificationVolume(context: Context): Int {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
    }
}
