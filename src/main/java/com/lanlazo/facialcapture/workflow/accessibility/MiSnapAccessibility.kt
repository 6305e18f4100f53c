/*
 * Handles accessibility for capture screens by setting view content descriptions and accessibility
 * importance directly, and by passing spoken announcements to a MiSnapAnnouncer. Each instance
 * registers itself on the default EventBus when constructed, so any posted TextToSpeechEvent is
 * spoken until shutdown unregisters it and shuts the announcer down. A static helper reports
 * whether a spoken-feedback accessibility service is enabled.
 */
package com.lanlazo.facialcapture.workflow.accessibility

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityManager
import androidx.annotation.StringRes
import com.lanlazo.misnap.events.TextToSpeechEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MiSnapAccessibility(context: Context) {
    /**
     * Keeps the application context rather than the passed-in one for resolving string resources.
     */
    private val context: Context =
        context.applicationContext
    private val miSnapAnnouncer: MiSnapAnnouncer =
        MiSnapAnnouncer(context)

    init {
        EventBus.getDefault().register(this)
    }

    fun shutdown() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        miSnapAnnouncer.shutdown()
    }

    fun setContentDescription(view: View, @StringRes resId: Int) {
        setContentDescription(view, context.getString(resId))
    }

    fun setContentDescription(view: View, text: String) {
        view.contentDescription = text
    }

    fun enableAccessibilityAction(view: View) {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun disableAccessibilityAction(view: View) {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun speak(resId: Int, delayInMillis: Long) {
        miSnapAnnouncer.speak(resId, delayInMillis)
    }

    @Subscribe
    fun onEvent(event: TextToSpeechEvent) {
        // An id of -1 means the event carries no resource id, so its text string is spoken
        // instead, and null or blank text is dropped.
        if (-1 != event.spokenTextId) {
            miSnapAnnouncer.speak(event.spokenTextId, event.delayMs)
        } else if (!event.spokenTextString.isNullOrBlank()) {
            miSnapAnnouncer.speak(event.spokenTextString, event.delayMs)
        }
    }

    companion object {
        @JvmStatic
        fun isTalkbackEnabled(context: Context): Boolean {
            val accessibilityManager =
                context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager ?:
                return false

            val accessibilityServices =
                accessibilityManager.getEnabledAccessibilityServiceList(
                    AccessibilityServiceInfo.FEEDBACK_SPOKEN
                )

            // TalkBack counts as on when any enabled spoken-feedback service declares a settings
            // activity.
            return accessibilityServices.any {
                it?.settingsActivityName != null
            }
        }
    }
}
