package com.lanlazo.misnap.events

/**
 * Posted when the workflow ends without a result; for the host app.
 */
data class ShutdownEvent(val reason: Int)
