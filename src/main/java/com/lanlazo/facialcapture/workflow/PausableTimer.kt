package com.lanlazo.facialcapture.workflow

import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat

/**
 * Timers are keyed by the runnable's hashCode, so runnables with equal hash codes share one entry
 * and replace each other.
 */
class PausableTimer {
    private val handler: Handler
    private val timeTable: HashMap<Int, RunnableEntry>
    private val currentTime: () -> Long

    constructor() : this(Looper.getMainLooper())

    @JvmOverloads
    constructor(looper: Looper, currentTime: () -> Long = { System.currentTimeMillis() }) {
        this.currentTime = currentTime
        handler = Handler(looper)
        timeTable = HashMap()
    }

    /**
     * Start the timer.
     */
    fun start(runnable: Runnable, delay: Long) {
        val entry = RunnableEntry(
            startTime = currentTime(),
            delay = delay,
            isRunning = true
        )

        // Each entry is the Handler token for its posting, so removing by the old entry cancels an
        // earlier posting of the same runnable before re-posting.
        timeTable[runnable.hashCode()]?.let { handler.removeCallbacksAndMessages(it) }

        timeTable[runnable.hashCode()] = entry
        HandlerCompat.postDelayed(handler, wrapRunnable(runnable), entry, delay)
    }

    /**
     * Pause the timer. This means that its current duration will be updated to reflect the time
     * that it has spent running. i.e. if a 1000ms timer runs for 100ms, then it is paused and resumed, it will
     * return 900ms when resumed.
     */
    fun pause(runnable: Runnable) {
        if (isRunning(runnable)) {
            val entry = timeTable[runnable.hashCode()] ?: return
            // Remaining time, e.g. a 1000 ms delay started at 0 and paused at 100 leaves 900.
            val newDelay = entry.delay - (currentTime() - entry.startTime)

            handler.removeCallbacksAndMessages(entry)
            timeTable[runnable.hashCode()] = RunnableEntry(
                startTime = currentTime(),
                delay = newDelay,
                isRunning = false
            )
        }
    }

    /**
     * Resume a paused timer
     */
    fun resume(runnable: Runnable) {
        if (!isRunning(runnable)) {
            val entry = timeTable[runnable.hashCode()] ?: return
            // A fresh start time makes a later pause subtract only the time since resuming.
            val newEntry = RunnableEntry(currentTime(), entry.delay, true)

            HandlerCompat.postDelayed(handler, wrapRunnable(runnable), newEntry, entry.delay)
            timeTable[runnable.hashCode()] = newEntry
        }
    }

    /**
     * Cancel the timer
     */
    fun cancel(runnable: Runnable) {
        timeTable[runnable.hashCode()]?.let {
            handler.removeCallbacksAndMessages(it)
            timeTable.remove(runnable.hashCode())
        }
    }

    /**
     * Cancel all timers.
     */
    fun cancelAll() {
        timeTable.clear()
        // A null token removes every callback and message on this handler.
        handler.removeCallbacksAndMessages(null)
    }

    fun isRunning(runnable: Runnable): Boolean {
        val entry = timeTable[runnable.hashCode()] ?: return false
        return entry.isRunning
    }

    private fun wrapRunnable(runnable: Runnable): Runnable {
        return Runnable {
            // The entry is dropped before the runnable runs, so isRunning then returns false and
            // resume does nothing, while an entry that the runnable starts afresh is kept.
            timeTable.remove(runnable.hashCode())
            runnable.run()
        }
    }
}
