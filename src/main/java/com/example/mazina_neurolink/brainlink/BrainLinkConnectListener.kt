/*
 * Callback contract for connection outcomes: connected, disconnected, or failed with a message.
 */
package com.example.mazina_neurolink.brainlink

interface BrainLinkConnectListener {
    fun onDeviceConnected()

    fun onDeviceDisconnected()

    fun onConnectionFailed(message: String)
}
