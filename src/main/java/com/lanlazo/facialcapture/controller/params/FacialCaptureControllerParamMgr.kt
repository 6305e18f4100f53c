package com.lanlazo.facialcapture.controller.params

import com.lanlazo.facialcapture.controller.api.AutoCaptureTrigger
import com.lanlazo.facialcapture.controller.api.IqaCheck
import org.json.JSONObject

/**
 * The controller's settings, read from the job settings.
 */
class FacialCaptureControllerParamMgr(params: JSONObject) {

    // The enum's name; SMILE when absent
    val autoCaptureTrigger: AutoCaptureTrigger =
            AutoCaptureTrigger.valueOf(params.optString("FacialCaptureAutoCaptureTrigger", AutoCaptureTrigger.SMILE.name))

    // A JSON array of check names; none when absent
    val iqaChecks: List<IqaCheck> =
            params.optJSONArray("FacialCaptureIqaChecks")
                    ?.let { checks -> (0 until checks.length()).map { IqaCheck.valueOf(checks.getString(it)) } }
                    ?: emptyList()

    // Milliseconds of HOLD_STILL before the capture strategy decides
    val triggerDelay: Long = params.optLong("FacialCaptureTriggerDelay", 1000L)
}
