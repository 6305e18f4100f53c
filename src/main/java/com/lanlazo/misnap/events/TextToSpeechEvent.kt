package com.lanlazo.misnap.events

/**
 * Asks for a text to be spoken: a string resource, or a string when [spokenTextId] is -1.
 */
data class TextToSpeechEvent @JvmOverloads constructor(
    val spokenTextId: Int = -1,
    val spokenTextString: String? = null,
    val delayMs: Long = 0
)
