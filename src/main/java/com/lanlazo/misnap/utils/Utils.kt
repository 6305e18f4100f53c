/*
 * Decides from the display rotation in degrees whether a frame must be turned 180 degrees.
 */
package com.lanlazo.misnap.utils

object Utils {
    /**
     * A display turned by 180 or 270 degrees shows the camera image upside down.
     */
    @JvmStatic
    fun needToRotateFrameBy180Degrees(cameraRotationDegrees: Int): Boolean {
        return cameraRotationDegrees == 180 || cameraRotationDegrees == 270
    }
}
