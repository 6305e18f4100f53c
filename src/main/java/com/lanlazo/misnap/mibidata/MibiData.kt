/*
 * A process-wide singleton that appends name/value pairs to a list; synchronization keeps events
 * from several threads in arrival order.
 */
package com.lanlazo.misnap.mibidata

/**
 * Records the UXP events of a session, in order.
 */
class MibiData private constructor() {
    private val uxpEvents = mutableListOf<Pair<String, String?>>()

    @Synchronized
    @JvmOverloads
    fun addUXPEvent(name: String, value: String? = null) {
        uxpEvents.add(name to value)
    }

    companion object {
        private val instance = MibiData()

        @JvmStatic
        fun getInstance(): MibiData = instance
    }
}
