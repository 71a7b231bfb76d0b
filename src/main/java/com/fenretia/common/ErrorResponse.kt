/*
 * Pairs an optional Error with a live-mode flag, defaulting to no error and false.
 */
package com.fenretia.common

data class ErrorResponse(
        val liveMode: Boolean = false,
        val error: Error? = null
)
