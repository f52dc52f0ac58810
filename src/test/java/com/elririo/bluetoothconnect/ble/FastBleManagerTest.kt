/*
 * Walks FastBleManager through one run: a whitelist scan, connect, parsed notifications, a write,
 * a loss, a drop for fake data and a retry after a failed notify. The steps share one manager and
 * one recorder, and the manager is closed only at the end. Time moves in 100 ms steps, which the
 * manager needs between advertising, connecting and reporting success. A custom IParder collects
 * every byte it is handed, so the raw notification bytes can be checked next to the recorder's
 * parsed events.
 */
package com.elririo.bluetoothconnect.ble

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elririo.bluetoothconnect.FakeHeadband
import com.elririo.bluetoothconnect.Frames
import com.elririo.bluetoothconnect.Recorder
import com.elririo.bluetoothconnect.ble.conn.FastBleManager
import com.elririo.bluetoothconnect.parSer.IParder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class FastBleManagerTest {
    private val recorder = Recorder()

    /**
     * Each step moves the main looper's clock 100 ms and runs what falls due in that time.
     */
    private fun after100ms() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** One test: the manager is a singleton that is never dropped, and each listener adds a slot. */
    @Test
    fun scansConnectsNotifiesParsesWritesAndLosesAWhitelistedHeadband() {
        FakeHeadband.enableBluetooth()
        val manager = FastBleManager.init(ApplicationProvider.getApplicationContext<Application>())
        manager.setWhiteList("BrainLink_Pro,BrainLink_Lite")
        manager.setOnConnectListener(recorder)
        manager.setMultiEEGPowerDataListener(recorder)
        val parsed = ArrayList<Byte>()
        // Only parseBytes is observed; parseByte returns 0 and setMac ignores its argument.
        manager.setParder(object : IParder {
            override fun parseBytes(bytes: ByteArray) { parsed += bytes.toList() }
            override fun parseByte(byteData: Byte) = 0
            override fun setMac(mac: String?) {}
        })
        manager.startScanBleDevice()

        val stranger = FakeHeadband("00:00:00:00:00:0C", "Other")
        stranger.advertise()
        after100ms()
        assertTrue(shadowOf(stranger.device).bluetoothGatts.isEmpty())

        val headband = FakeHeadband("00:00:00:00:00:0A", "BrainLink_Pro")
        headband.advertise()
        after100ms()
        // Advertising alone gives only "start", and the scanner is left with no callbacks.
        assertEquals(listOf("start ${headband.mac}"), recorder.events)
        assertTrue(shadowOf(FakeHeadband.adapter().bluetoothLeScanner).scanCallbacks.isEmpty())

        headband.accept()
        after100ms()
        assertEquals(listOf("start ${headband.mac}", "success ${headband.mac}"), recorder.events)
        assertEquals(1, manager.connectSize)

        recorder.events.clear()
        val frames = arrayOf(Frames.brainWave(signal = 20, attention = 60, meditation = 40), Frames.gravity(5, 6, 7))
        headband.send(*frames)
        assertEquals(listOf("wave ${headband.mac} 20 60 40 72", "gravity ${headband.mac} 5 6 7"), recorder.events)
        // The custom parser received the same bytes, in the same order, joined into one list.
        assertEquals(frames.flatMap { it.toList() }, parsed)

        manager.writeToFirstDeviceWithValue("AT")
        // The string's bytes must be the last value written on the GATT.
        assertArrayEquals("AT".toByteArray(), shadowOf(headband.gatt).latestWrittenBytes)

        recorder.events.clear()
        // The remote side drops the link; after idling, a loss is reported and the slot is freed.
        shadowOf(headband.gatt).notifyDisconnection(headband.mac)
        FakeHeadband.idle()
        assertEquals(listOf("lost ${headband.mac}"), recorder.events)
        assertEquals(0, manager.connectSize)

        recorder.events.clear()
        // The scan is started again by hand before the same headband is advertised once more.
        manager.startScanBleDevice()
        headband.advertise()
        after100ms()
        headband.accept()
        after100ms()
        assertEquals(listOf("start ${headband.mac}", "success ${headband.mac}"), recorder.events)
        // A fake connection (ten readings with signal 0 that never change) is dropped.
        repeat(10) { headband.send(Frames.brainWave(signal = 0, attention = 50, meditation = 50)) }
        FakeHeadband.idle()
        // The repeated zero-signal readings end in a loss that frees the slot.
        assertEquals("lost ${headband.mac}", recorder.events.last())
        assertEquals(0, manager.connectSize)

        // A failed notify connects the headband again, and it gets the freed slot.
        recorder.events.clear()
        manager.startScanBleDevice()
        headband.advertise()
        after100ms()
        headband.accept(notify = false)
        // Two steps pass after the notify-less accept, and by then a second "start" is recorded
        // before the full accept yields "success".
        after100ms()
        after100ms()
        headband.accept()
        after100ms()
        assertEquals(listOf("start", "start", "success").map { "$it ${headband.mac}" }, recorder.events)
        // close ends the run, since the test has no tearDown.
        manager.close()
    }
}
