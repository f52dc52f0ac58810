/*
 * Callback contract through which a receiver is handed BrainWaveData values.
 */
package com.example.brainlinkapp.brainlink

import com.example.brainlinkapp.brainlink.model.BrainWaveData

interface BrainLinkDataListener {

    fun onBrainWaveData(data: BrainWaveData)
}
