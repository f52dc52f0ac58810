/*
 * Runs Robolectric tests of BlueManager's discovery-driven connect. startScanDevice starts adapter
 * discovery and reports to the search listener. Each ACTION_FOUND broadcast then offers a device,
 * and only a bonded, whitelisted one gets a socket. found() sends the broadcast and idles
 * FakeHeadband so the receiver has run before any assertion. The tests also cover parsing and
 * writing, reconnecting after a lost link (which needs discovery to start again and the device to
 * be found again), failed connects, and ending the link with closeDevice and close.
 */
package com.elririo.bluetoothconnect.classic

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elririo.bluetoothconnect.FakeHeadband
import com.elririo.bluetoothconnect.Frames
import com.elririo.bluetoothconnect.Recorder
import com.elririo.bluetoothconnect.RecordingBluetoothSocket
import com.elririo.bluetoothconnect.bondedDevice
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice
import com.elririo.bluetoothconnect.classic.listener.OnSearchDeviceListener
import com.elririo.bluetoothconnect.classic.manage.BlueManager
import com.elririo.bluetoothconnect.parSer.Parser3
import com.elririo.bluetoothconnect.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.io.DataInputStream
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingBluetoothSocket::class])
class BlueManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val recorder = Recorder()
    /**
     * Search callbacks are stored as strings so whole sequences can be compared; a
     * CopyOnWriteArrayList allows appends while the list is being read.
     */
    private val searches = CopyOnWriteArrayList<String>()
    private val headband = bondedDevice("00:00:00:00:00:0A", "BrainLink_Pro")
    private lateinit var manager: BlueManager

    @Before
    fun setUp() {
        RecordingBluetoothSocket.sockets.clear()
        RecordingBluetoothSocket.refuse = false
        FakeHeadband.enableBluetooth()
        manager = BlueManager.init(context)
        manager.setOnConnectListener(recorder)
        manager.setParser(Parser3(recorder, manager))
        manager.setWhiteList("BrainLink_Pro,BrainLink_Lite")
        manager.setOnSearchDeviceListener(object : OnSearchDeviceListener {
            override fun onStartDiscovery() { searches += "start" }
            override fun onSearchCompleted(bondedList: List<BlueConnectDevice>, newList: List<BlueConnectDevice>) {
                searches += "completed ${bondedList.map { it.address }}"
            }
            override fun onError(e: Exception) { searches += "error" }
        })
    }

    @After
    fun tearDown() = BlueManager.getInstance()?.close() ?: Unit

    private fun found(device: BluetoothDevice) {
        context.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        FakeHeadband.idle()
    }

    /**
     * Takes the last socket rather than the only one, because after a reconnect the list holds the
     * earlier socket too.
     */
    private fun connected(): RecordingBluetoothSocket {
        waitFor { recorder.events.contains("success ${headband.address}") }
        return RecordingBluetoothSocket.sockets.last()
    }

    @Test
    fun discoveryConnectsABondedWhitelistedHeadbandAndParsesItsBytes() {
        manager.startScanDevice()
        // "start" is reported synchronously by startScanDevice, before any device is found.
        assertEquals(listOf("start"), searches)
        assertTrue(FakeHeadband.adapter().isDiscovering)

        // BrainLink_Lite is whitelisted but not bonded, and "Other" is bonded but not whitelisted;
        // only the headband meets both conditions, which is why exactly one socket is expected.
        found(bondedDevice("00:00:00:00:00:0B", "BrainLink_Lite", BluetoothDevice.BOND_NONE))
        found(bondedDevice("00:00:00:00:00:0C", "Other"))
        found(headband)
        val socket = connected()
        assertEquals(1, RecordingBluetoothSocket.sockets.size)
        assertEquals(listOf("start ${headband.address}", "connecting ${headband.address}", "success ${headband.address}"), recorder.events)
        assertTrue(manager.isConnected)

        // raw is sent after the brain-wave frame, so waiting on raw also covers the wave.
        socket.send(Frames.brainWave(signal = 20, attention = 60, meditation = 40), Frames.raw(1234))
        waitFor { recorder.events.contains("raw ${headband.address} 1234") }
        assertTrue(recorder.events.contains("wave ${headband.address} 20 60 40 72"))

        manager.write(byteArrayOf(1, 2, 3))
        manager.write(byteArrayOf(4))
        // The two writes may arrive in either order, so the four bytes are compared sorted.
        val written = ByteArray(4)
        DataInputStream(socket.outputStreamSink).readFully(written)
        assertEquals(listOf<Byte>(1, 2, 3, 4), written.sorted())

        // Finishing discovery gives a bonded list holding only the headband, not "Other", even
        // though "Other" is bonded.
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        FakeHeadband.idle()
        assertEquals("completed [${headband.address}]", searches.last())
    }

    @Test
    fun aLostLinkOfAHeadbandWithoutAParserIsReportedAndTheHeadbandReconnects() {
        // Without a parser the link still connects, and its loss is still reported.
        manager.setParser(null)
        manager.startScanDevice()
        found(headband)
        connected().breakLink()
        waitFor { recorder.events.contains("lost ${headband.address}") }
        assertFalse(manager.isConnected)

        recorder.events.clear()
        // After a loss the manager is expected to start discovery again; the device is offered
        // only once discovery is running.
        waitFor { FakeHeadband.adapter().isDiscovering }
        found(headband)
        connected()
        assertEquals(2, RecordingBluetoothSocket.sockets.size)
    }

    @Test
    fun aRefusedConnectIsReportedAsFailed() {
        RecordingBluetoothSocket.refuse = true
        manager.startScanDevice()
        found(headband)
        waitFor { recorder.events.contains("failed ${headband.address}") }
        assertFalse(manager.isConnected)

        // A connect that completes after auto-connect was turned off fails as well.
        RecordingBluetoothSocket.refuse = false
        // This hook runs during the socket connect, so auto-connect gets switched off mid-attempt
        // and the otherwise successful connect is expected to end as "failed".
        RecordingBluetoothSocket.whileConnecting = { manager.setCanConnect(false) }
        recorder.events.clear()
        waitFor { FakeHeadband.adapter().isDiscovering }
        found(headband)
        waitFor { recorder.events.contains("failed ${headband.address}") }
        assertFalse(manager.isConnected)
    }

    @Test
    fun closeDeviceAndCloseEndTheLink() {
        manager.startScanDevice()
        found(headband)
        connected().send(Frames.raw(1))
        waitFor { recorder.events.contains("raw ${headband.address} 1") }
        // Auto-connect is turned off first so the link closed below is not dialed again.
        manager.setCanConnect(false)
        manager.closeDevice()
        // isConnected turns false right away, while the "lost" event arrives asynchronously and
        // must be awaited.
        assertFalse(manager.isConnected)
        waitFor { recorder.events.contains("lost ${headband.address}") }
        manager.close()
        assertNull(BlueManager.getInstance())
    }
}
