/*
 * Keeps an on/off flag in memory only; it starts off and each new instance begins off again.
 */
package com.example.mazina_neurolink.debug

class HiddenModeHelper {

    private var isHiddenModeEnabled = false

    fun enable() {
        isHiddenModeEnabled = true
    }

    fun disable() {
        isHiddenModeEnabled = false
    }

    fun isEnabled(): Boolean = isHiddenModeEnabled
}
