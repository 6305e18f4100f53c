/*
 * Instructions for the user; each one maps to a shown and spoken message.
 */
package com.lanlazo.facialcapture.controller.api

/**
 * What the user is asked to do next.
 */
enum class UserAction {
    NONE,
    HOLD_STILL,
    SMILE,
    NO_FACE,
    MULTIPLE_FACES
}
