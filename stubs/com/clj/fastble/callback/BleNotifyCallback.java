/*
 * Stand-in for the FastBle library (not served by any registry): only what this project calls.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Notify events, delivered on the main thread. */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
