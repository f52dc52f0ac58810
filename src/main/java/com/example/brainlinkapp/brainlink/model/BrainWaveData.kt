/*
 * Immutable holder for four integer readings that enforces no ranges itself.
 */
package com.example.brainlinkapp.brainlink.model

data class BrainWaveData(
    val signal: Int,
    val attention: Int,
    val meditation: Int,
    val battery: Int
)
