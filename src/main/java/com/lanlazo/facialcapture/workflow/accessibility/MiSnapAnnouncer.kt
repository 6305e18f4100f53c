/*
 * Speaks through a main-looper handler: speak posts a delayed say. say either speaks at once,
 * flushing any current speech, or stores the text until onInit reports success.
 */
package com.lanlazo.facialcapture.workflow.accessibility

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech

/**
 * Speaks texts with Android's TextToSpeech after a delay. A text due before the engine is ready is
 * spoken once it is.
 */
class MiSnapAnnouncer(context: Context) : TextToSpeech.OnInitListener {
    private val context: Context = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val textToSpeech = TextToSpeech(this.context, this)
    private var ready = false
    /**
     * Holds one text only, so a newer early text replaces an older one.
     */
    private var pendingText: String? = null

    fun speak(resId: Int, delayMs: Long) {
        speak(context.getString(resId), delayMs)
    }

    fun speak(text: String, delayMs: Long) {
        handler.postDelayed({ say(text) }, delayMs)
    }

    fun shutdown() {
        // Delayed texts still waiting are dropped before the engine is stopped and shut down.
        handler.removeCallbacksAndMessages(null)
        textToSpeech.stop()
        textToSpeech.shutdown()
    }

    override fun onInit(status: Int) {
        // On failure ready stays false, so texts only replace pendingText and are never spoken.
        if (status == TextToSpeech.SUCCESS) {
            ready = true
            pendingText?.let(::say)
            pendingText = null
        }
    }

    private fun say(text: String) {
        if (ready) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, text)
        } else {
            pendingText = text
        }
    }
}
