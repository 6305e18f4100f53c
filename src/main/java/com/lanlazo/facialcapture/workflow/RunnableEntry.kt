/*
 * One timer's start time, remaining delay and running flag.
 */
package com.lanlazo.facialcapture.workflow

internal data class RunnableEntry(
    val startTime: Long,
    val delay: Long,
    val isRunning: Boolean
)
