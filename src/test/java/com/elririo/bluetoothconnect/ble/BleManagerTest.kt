/*
 * Tests BleManager against the adapter's older LE scan callbacks, with AsyncLikeBluetoothGatt
 * installed so that disconnect events arrive later on the main looper. found() hands a device to
 * every registered scan callback. connected() accepts the link and then moves the clock 500 ms,
 * the delay these tests allow before service discovery and success. The tests cover the whitelist
 * and filter, separate parsing per device, a refused connect, a loss that restarts scanning, close
 * removing the state receiver, and a headband that lacks the notify characteristic.
 */
package com.elririo.bluetoothconnect.ble

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elririo.bluetoothconnect.AsyncLikeBluetoothGatt
import com.elririo.bluetoothconnect.FakeHeadband
import com.elririo.bluetoothconnect.Frames
import com.elririo.bluetoothconnect.Recorder
import com.elririo.bluetoothconnect.ble.conn.BleManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(AndroidJUnit4::class)
@Config(shadows = [AsyncLikeBluetoothGatt::class])
class BleManagerTest {
    private val recorder = Recorder()
    private lateinit var manager: BleManager

    @Before
    fun setUp() {
        FakeHeadband.enableBluetooth()
        manager = BleManager.init(ApplicationProvider.getApplicationContext<Application>())
        // "Head***" is the entry that lets MyHead01 and HeadB through in the tests below.
        manager.setWhiteList("Head***,BrainLink_Pro")
        manager.setOnConnectListener(recorder)
        manager.setEegPowerDataListener(recorder)
    }

    @After
    fun tearDown() = BleManager.getInstance()?.destroy() ?: Unit

    /**
     * An empty list means the scan has stopped.
     */
    private fun scanning() = shadowOf(FakeHeadband.adapter()).leScanCallbacks

    private fun FakeHeadband.found() {
        // The list is copied first because a connection can stop the scan and change it during the
        // loop.
        scanning().toList().forEach { it.onLeScan(device, -50, ByteArray(0)) }
        FakeHeadband.idle()
    }

    /** Accepts the connection; services are discovered 500 ms later. */
    private fun FakeHeadband.connected() {
        accept()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    @Test
    fun whitelistedHeadbandIsConnectedAndParsedUntilTheMaxSizeStopsTheScan() {
        // The filter keeps MyHead02 out even though it matches Head***, and "Other" is not
        // whitelisted, so neither one gets a GATT object.
        manager.setFilter("MyHead02")
        manager.startScanBleDevice()
        val other = FakeHeadband("00:00:00:00:00:0C", "Other")
        val filtered = FakeHeadband("00:00:00:00:00:0B", "MyHead02")
        other.found()
        filtered.found()
        assertTrue(shadowOf(other.device).bluetoothGatts.isEmpty())
        assertTrue(shadowOf(filtered.device).bluetoothGatts.isEmpty())

        val headband = FakeHeadband("00:00:00:00:00:0A", "MyHead01")
        headband.found()
        headband.connected()
        // Unlike the refused case there is no connecting event, because no callback here reports
        // STATE_CONNECTING.
        assertEquals(listOf("start ${headband.mac}", "success ${headband.mac}"), recorder.events)
        assertEquals(1, manager.connectSize)
        // The default maximum is reached at one connection, so the scan is stopped.
        assertTrue(scanning().isEmpty())

        headband.send(Frames.brainWave(signal = 20, attention = 60, meditation = 40), Frames.raw(1234))
        // drop(2) skips the start and success lines.
        assertEquals(listOf("wave ${headband.mac} 20 60 40 72", "raw ${headband.mac} 1234"), recorder.events.drop(2))
    }

    @Test
    fun eachHeadbandHasItsOwnParser() {
        // A maximum of two keeps the scan running after a connects.
        manager.setMaxConnectSize(2)
        manager.startScanBleDevice()
        val a = FakeHeadband("00:00:00:00:00:0A", "BrainLink_Pro")
        val b = FakeHeadband("00:00:00:00:00:0B", "HeadB")
        a.found()
        a.connected()
        b.found()
        b.connected()
        assertEquals(2, manager.connectSize)
        recorder.events.clear()
        val frameA = Frames.brainWave(signal = 1, attention = 11, meditation = 12)
        // a's frame is split around b's whole frame; each device must keep its own partial bytes.
        a.send(frameA.copyOfRange(0, 20))
        b.send(Frames.brainWave(signal = 2, attention = 21, meditation = 22))
        a.send(frameA.copyOfRange(20, frameA.size))
        assertEquals(listOf("wave ${b.mac} 2 21 22 72", "wave ${a.mac} 1 11 12 72"), recorder.events)
    }

    @Test
    fun aRefusedConnectionFailsAndADisconnectIsALossThatRestartsTheScan() {
        manager.startScanBleDevice()
        val headband = FakeHeadband("00:00:00:00:00:0A", "BrainLink_Pro")
        headband.found()
        val callback = shadowOf(headband.gatt).gattCallback
        // The callback is driven by hand: STATE_CONNECTING gives "connecting", then status 133
        // with DISCONNECTED gives "failed".
        callback.onConnectionStateChange(headband.gatt, 0, BluetoothProfile.STATE_CONNECTING)
        callback.onConnectionStateChange(headband.gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(listOf("start", "connecting", "failed").map { "$it ${headband.mac}" }, recorder.events)

        // Restarting the scan lets the same device be found again.
        manager.stopScanBleDevice()
        manager.startScanBleDevice()
        headband.found()
        headband.connected()
        assertTrue(scanning().isEmpty())
        recorder.events.clear()
        manager.disconnectDeviceByMac(headband.mac)
        // A disconnect by MAC is reported as a loss, frees the slot and registers a scan callback
        // again.
        assertEquals(listOf("lost ${headband.mac}"), recorder.events)
        assertEquals(0, manager.connectSize)
        assertEquals(1, scanning().size)

        manager.close()
        // close clears the singleton and unregisters the receiver for ACTION_STATE_CHANGED.
        assertNull(BleManager.getInstance())
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED) })
    }

    @Test
    fun aHeadbandWithoutTheNotifyCharacteristicFailsAndTheNextOneConnects() {
        manager.startScanBleDevice()
        val broken = FakeHeadband("00:00:00:00:00:0B", "BrainLink_Pro")
        broken.found()
        // With no notify characteristic, the discovery 500 ms later ends in "failed" and no
        // "success".
        broken.accept(notify = false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(listOf("start ${broken.mac}", "failed ${broken.mac}"), recorder.events)

        // A second headband then connects normally, so the failure left the scan running and the
        // slot free.
        val headband = FakeHeadband("00:00:00:00:00:0A", "MyHead01")
        headband.found()
        headband.connected()
        assertEquals(listOf("start ${headband.mac}", "success ${headband.mac}"), recorder.events.drop(2))
    }
}
