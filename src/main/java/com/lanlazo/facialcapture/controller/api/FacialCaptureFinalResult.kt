package com.lanlazo.facialcapture.controller.api

import com.lanlazo.facialcapture.science.api.Frame

/**
 * The final JPEG frame and the user actions its analysis asked for.
 */
data class FacialCaptureFinalResult(val frame: Frame, val userActions: List<UserAction>)
