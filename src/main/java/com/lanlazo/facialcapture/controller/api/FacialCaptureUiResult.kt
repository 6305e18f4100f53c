package com.lanlazo.facialcapture.controller.api

import android.graphics.RectF

/**
 * Guidance for one analyzed preview frame: the face box as fractions of the frame, and the user action.
 */
data class FacialCaptureUiResult(val faceBox: RectF?, val userAction: UserAction)
