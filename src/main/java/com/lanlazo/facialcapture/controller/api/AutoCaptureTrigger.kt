/*
 * Names the two ways an automatic capture can be completed.
 */
package com.lanlazo.facialcapture.controller.api

/**
 * What ends an auto capture once the hold-still period is over.
 */
enum class AutoCaptureTrigger {
    SMILE,
    IQA_ONLY
}
