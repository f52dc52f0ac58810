/*
 * Converts a raw BrainWave into BrainWaveData through BrainWaveMapper, then clamps each field to a
 * fixed range.
 */
package com.example.brainlinkapp.brainlink

import com.elririo.bluetoothconnect.bean.BrainWave
import com.example.brainlinkapp.brainlink.mapper.BrainWaveMapper
import com.example.brainlinkapp.brainlink.model.BrainWaveData

object BrainDataProcessor {

    fun process(brainWave: BrainWave): BrainWaveData {

        val data = BrainWaveMapper.map(brainWave)

        // Out-of-range values snap to the nearest bound, e.g. signal 250 becomes 200 and attention
        // -5 becomes 0.
        return data.copy(
            signal = data.signal.coerceIn(0, 200),
            attention = data.attention.coerceIn(0, 100),
            meditation = data.meditation.coerceIn(0, 100),
            battery = data.battery.coerceIn(0, 100)
        )
    }

    fun isSignalGood(signal: Int): Boolean {
        // Accepts 0 through 50 only.
        return signal in 0..50
    }
}
