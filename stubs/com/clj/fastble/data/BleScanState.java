/*
 * Stand-in for the FastBle library (not served by any registry): only what this project calls.
 */
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
