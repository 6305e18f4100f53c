/*
 * The two error kinds the capture controller reports to its observers.
 */
package com.lanlazo.facialcapture.controller.api

/**
 * Errors posted on the controller's errorResultEvent.
 */
sealed class FacialCaptureError {
    object InvalidImageFormat : FacialCaptureError()
    object AnalyzerError : FacialCaptureError()
}
