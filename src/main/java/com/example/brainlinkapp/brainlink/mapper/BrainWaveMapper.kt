/*
 * Copies a raw BrainWave's fields into BrainWaveData without range checks: att becomes attention,
 * med becomes meditation, batteryCapacity becomes battery.
 */
package com.example.brainlinkapp.brainlink.mapper

import com.elririo.bluetoothconnect.bean.BrainWave
import com.example.brainlinkapp.brainlink.model.BrainWaveData

object BrainWaveMapper {

    fun map(brainWave: BrainWave): BrainWaveData {
        return BrainWaveData(
            signal = brainWave.signal,
            attention = brainWave.att,
            meditation = brainWave.med,
            battery = brainWave.batteryCapacity
        )
    }
}
