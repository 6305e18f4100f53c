/*
 * Swaps fragments in a container. showScreen first commits the removal of every fragment whose tag
 * carries the overlay prefix. It then replaces the container's content with the new fragment,
 * tagged by its simple class name and optionally put on the back stack. showOverlay adds a
 * fragment on top under a prefixed tag, which is the tag removeOverlays matches.
 */
package com.lanlazo.facialcapture.workflow

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object FragmentLoader {
    private const val OVERLAY_PREFIX = "OVERLAY_"

    @JvmStatic
    @JvmOverloads
    fun showScreen(
        containerId: Int,
        fragmentManager: FragmentManager,
        fragment: Fragment,
        addToBackStack: Boolean = false
    ) {
        removeOverlays(fragmentManager)

        val transaction = fragmentManager.beginTransaction()
        val tag = fragment::class.java.simpleName

        if (addToBackStack) {
            transaction.addToBackStack(tag)
        }

        transaction.replace(containerId, fragment, tag)
        transaction.commit()
    }

    @JvmStatic
    fun showOverlay(
        containerId: Int,
        fragmentManager: FragmentManager,
        fragment: Fragment
    ) {
        fragmentManager
            .beginTransaction()
            .add(containerId, fragment, "${OVERLAY_PREFIX}${fragment::class.java.simpleName}")
            .commit()
    }

    @JvmStatic
    fun removeOverlays(fragmentManager: FragmentManager) {
        val transaction = fragmentManager.beginTransaction()

        fragmentManager
            .fragments
            .filter { it.tag?.startsWith(OVERLAY_PREFIX) ?: false }
            .forEach { transaction.remove(it) }

        transaction.commit()
    }
}
