/*
 * Runs Robolectric tests of BlueManager2, which finds a whitelisted headband among the shadow
 * adapter's bonded devices and connects to it through the shadowed RecordingBluetoothSocket. The
 * Recorder serves as both the connect listener and the sink for Parser3, so each test checks
 * progress by the event strings it collects. Setup order matters: the socket state and adapter are
 * prepared before init, and the listener, parser and whitelist are set before startConnect. Tests
 * poll with waitFor because connecting and reading run off the test thread. idleUntilRetry moves
 * time past the retry delay.
 */
package com.elririo.bluetoothconnect.classic

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elririo.bluetoothconnect.FakeHeadband
import com.elririo.bluetoothconnect.Frames
import com.elririo.bluetoothconnect.Recorder
import com.elririo.bluetoothconnect.RecordingBluetoothSocket
import com.elririo.bluetoothconnect.bondedDevice
import com.elririo.bluetoothconnect.idleUntilRetry
import com.elririo.bluetoothconnect.classic.manage.BlueManager2
import com.elririo.bluetoothconnect.parSer.Parser3
import com.elririo.bluetoothconnect.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.DataInputStream
import java.time.Duration

@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingBluetoothSocket::class])
class BlueManager2Test {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val recorder = Recorder()
    private val headband = bondedDevice("00:00:00:00:00:0A", "BrainLink_Pro")
    private lateinit var manager: BlueManager2

    @Before
    fun setUp() {
        // The socket list and refuse flag belong to RecordingBluetoothSocket itself rather than to
        // a test instance, so without this reset one test's sockets and refusals would carry into
        // the next.
        RecordingBluetoothSocket.sockets.clear()
        RecordingBluetoothSocket.refuse = false
        FakeHeadband.enableBluetooth()
        // Only the headband's name fits the whitelist set below, so "Other" must never be dialed;
        // the single() socket lookups depend on that.
        shadowOf(FakeHeadband.adapter()).setBondedDevices(setOf(bondedDevice("00:00:00:00:00:0C", "Other"), headband))
        manager = BlueManager2.init(context)
        manager.setOnConnectListener(recorder)
        // Parser3 is given the recorder for decoded data and the manager as the callback that
        // drops a link.
        manager.setParser(Parser3(recorder, manager))
        // This pattern is expected to accept "BrainLink_Pro" and to reject "Other".
        manager.setWhiteList("BrainLink***")
    }

    @After
    fun tearDown() = BlueManager2.getInstance()?.close() ?: Unit

    /**
     * Used wherever a refused or lost link is expected to be tried again after six seconds.
     */
    private fun sixSecondsLater() = idleUntilRetry(Duration.ofSeconds(6))

    @Test
    fun aBondedWhitelistedHeadbandIsConnectedAndItsBytesParsed() {
        manager.startConnect()
        waitFor { recorder.events.contains("success ${headband.address}") }
        // Comparing the whole list checks the order start, connecting, success, and shows that the
        // other bonded device produced no events.
        assertEquals(listOf("start ${headband.address}", "connecting ${headband.address}", "success ${headband.address}"), recorder.events)
        val socket = RecordingBluetoothSocket.sockets.single()

        // Both frames go out in one send, so the parser has to split them itself.
        socket.send(Frames.gravity(1, -2, 3), Frames.rr(800, 810, 790, 780))
        // rr is sent after gravity, so by the time rr has arrived, gravity should already have
        // been recorded.
        waitFor { recorder.events.any { it.startsWith("rr") } }
        assertTrue(recorder.events.contains("gravity ${headband.address} 1 -2 3"))
        assertTrue(recorder.events.contains("rr ${headband.address} [800, 810, 790, 780]"))

        // The two writes may reach the sink in either order, so the test compares the bytes
        // sorted: 9, 8 and 7 become 7, 8, 9.
        manager.write(byteArrayOf(9, 8))
        manager.write(byteArrayOf(7))
        val written = ByteArray(3)
        // readFully blocks until all three written bytes are available.
        DataInputStream(socket.outputStreamSink).readFully(written)
        assertEquals(listOf<Byte>(7, 8, 9), written.sorted())

        // Changing the filter is expected to drop the current link at once, which is why there is
        // no waitFor before the check.
        manager.setFilter("Other,BrainLink_Pro")
        assertFalse(manager.isConnected)
    }

    @Test
    fun aHeadbandIsConnectedWithoutAConnectListener() {
        // With no listener there are no events to wait on, so only isConnected shows the connect
        // finished.
        manager.setOnConnectListener(null)
        manager.startConnect()
        waitFor { manager.isConnected }
    }

    @Test
    fun aRefusedConnectIsRetriedSixSecondsLater() {
        // While refuse is set, the shadowed socket's connect fails, which should produce the
        // "failed" event.
        RecordingBluetoothSocket.refuse = true
        manager.startConnect()
        waitFor { recorder.events.contains("failed ${headband.address}") }
        assertFalse(manager.isConnected)

        RecordingBluetoothSocket.refuse = false
        sixSecondsLater()
        waitFor { recorder.events.contains("success ${headband.address}") }
        // Two sockets: the refused attempt and the retry that succeeded.
        assertEquals(2, RecordingBluetoothSocket.sockets.size)
    }

    @Test
    fun aLostLinkIsReportedAndReconnectedSixSecondsLater() {
        manager.startConnect()
        waitFor { recorder.events.contains("success ${headband.address}") }
        // breakLink ends the socket's stream, so the manager's reader sees the link drop and
        // reports "lost".
        RecordingBluetoothSocket.sockets.single().breakLink()
        waitFor { recorder.events.contains("lost ${headband.address}") }
        assertFalse(manager.isConnected)

        // Clearing here ensures the "success" awaited next comes from the reconnect and not from
        // the first connect.
        recorder.events.clear()
        sixSecondsLater()
        waitFor { recorder.events.contains("success ${headband.address}") }
        assertEquals(2, RecordingBluetoothSocket.sockets.size)
    }
}
