package com.lanlazo.facialcapture.science.api

/**
 * One camera image: NV21 preview bytes or JPEG bytes ([imageFormat] is an android.graphics.ImageFormat).
 */
data class Frame(
    val imageBytes: ByteArray,
    val width: Int,
    val height: Int,
    val imageFormat: Int,
    val deviceDisplayInfo: DeviceDisplayInfo
)
