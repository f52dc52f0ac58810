/*
 * Builds a LinkManager from the given context, with debug enabled, at most one connection and a
 * comma-separated whitelist string.
 */
package com.example.mazina_neurolink.brainlink

import android.content.Context
import com.elririo.bluetoothconnect.LinkManager

object BrainLinkManagerFactory {
    fun create(context: Context): LinkManager {
        return LinkManager.init(context).apply {
            setDebug(true)
            setMaxConnectSize(1)
            setWhiteList(
                "BrainLink_pro,BrainLink_Lite,BrainLink Pro,BrainLink_Pro,BrainLink Lite,BrainLink"
            )
        }
    }
}
