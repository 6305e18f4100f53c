package com.lanlazo.misnap.params

import org.json.JSONObject

/**
 * The camera's settings, read from the job settings.
 */
class CameraParamMgr(params: JSONObject) {

    // MiSnapCaptureMode: 1 still camera (manual capture), 2 video (auto capture)
    val isCurrentModeVideo: Boolean = params.optInt("MiSnapCaptureMode", 2) == 2

    // JPEG quality of the final image, 0 to 100
    val imageQuality: Int = params.optInt("MiSnapImageQuality", 90).coerceIn(0, 100)

    // The final image's longer side in pixels, at most
    val imageDimensionMax: Int = params.optInt("MiSnapImageDimensionMax", 1600)
}
