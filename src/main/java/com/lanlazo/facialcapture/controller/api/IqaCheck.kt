/*
 * The face-count checks that IqaAnalyzer can be configured to run.
 */
package com.lanlazo.facialcapture.controller.api

/**
 * Image quality checks run on every analyzed frame.
 */
enum class IqaCheck {
    FACE_PRESENT,
    SINGLE_FACE
}
