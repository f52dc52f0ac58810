/*
 * Data listener for several devices at once; FastBleManager keeps one, and calls none of it.
 */
package com.elririo.bluetoothconnect.classic.listener;

public interface MultiEEGPowerDataListener {
}
