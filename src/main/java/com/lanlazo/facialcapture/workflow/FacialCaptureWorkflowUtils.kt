/*
 * Reads the job settings JSON from the launching intent. A missing extra gives an empty object, so
 * every setting takes its default, while a malformed string makes the JSONObject constructor
 * throw.
 */
package com.lanlazo.facialcapture.workflow

import android.app.Activity
import org.json.JSONObject

object FacialCaptureWorkflowUtils {
    internal const val JOB_SETTINGS = "misnap.lanlazo.com.JobSettings"

    /**
     * The job settings of the activity's intent, a JSON string; empty when absent.
     */
    @JvmStatic
    fun getJobParams(activity: Activity): JSONObject {
        return JSONObject(activity.intent.getStringExtra(JOB_SETTINGS) ?: "{}")
    }
}
