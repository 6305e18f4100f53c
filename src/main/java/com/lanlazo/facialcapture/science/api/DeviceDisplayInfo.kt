package com.lanlazo.facialcapture.science.api

/**
 * How the frame was taken: the display rotation in degrees, the orientation and the camera used.
 */
data class DeviceDisplayInfo(
    val cameraRotationDegrees: Int,
    val usePortraitOrientation: Boolean,
    val useFrontCamera: Boolean
)
