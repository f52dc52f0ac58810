/*
 * Runs Robolectric tests of BlueManager3, which connects to several whitelisted bonded headbands,
 * up to setMaxConnectSize, each on its own RecordingBluetoothSocket. No parser is set here;
 * decoded values reach the recorder through setEegPowerDataListener, tagged with each device's
 * address. The test does not fix which of the two headbands connects first, so it takes the
 * address from the first "success" event. The tests cover the size limit, disconnect by address,
 * moving past failures, and replacement after a lost link.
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
import com.elririo.bluetoothconnect.classic.manage.BlueManager3
import com.elririo.bluetoothconnect.waitFor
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
@Config(shadows = [RecordingBluetoothSocket::class])
class BlueManager3Test {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val recorder = Recorder()
    private val first = bondedDevice("00:00:00:00:00:0A", "BrainLink_Pro")
    private val second = bondedDevice("00:00:00:00:00:0B", "BrainLink_Lite")
    private lateinit var manager: BlueManager3

    @Before
    fun setUp() {
        RecordingBluetoothSocket.sockets.clear()
        RecordingBluetoothSocket.refuse = false
        FakeHeadband.enableBluetooth()
        // linkedSetOf keeps the bonded devices in a fixed order; "Other" is outside the whitelist
        // and should never get a socket.
        shadowOf(FakeHeadband.adapter()).setBondedDevices(linkedSetOf(first, second, bondedDevice("00:00:00:00:00:0C", "Other")))
        manager = BlueManager3.init(context)
        manager.setOnConnectListener(recorder)
        manager.setEegPowerDataListener(recorder)
        // A comma-separated list of exact names, so both headbands are allowed.
        manager.setWhiteList("BrainLink_Pro,BrainLink_Lite")
    }

    @After
    fun tearDown() = BlueManager3.getInstance()?.close() ?: Unit

    @Test
    fun connectsUpToTheMaxSizeAndParsesPerDevice() {
        // With the limit at 1, only one of the two allowed headbands may ever get a socket.
        manager.setMaxConnectSize(1)
        manager.startConnect()
        waitFor { recorder.events.any { it.startsWith("success") } }
        // Which headband wins is not fixed, so its address is read from the event.
        val connected = recorder.events.first { it.startsWith("success") }.removePrefix("success ")
        assertEquals(1, manager.connectSize)

        RecordingBluetoothSocket.sockets.single().send(Frames.brainWave(signal = 20, attention = 60, meditation = 40))
        waitFor { recorder.events.any { it.startsWith("wave") } }
        // The trailing 72 is the heart rate that a default brainWave frame carries, as ParsersTest
        // also checks.
        assertEquals("wave $connected 20 60 40 72", recorder.events.last())

        // Twelve seconds covers two six-second retry periods, and still no second socket is
        // opened, so the limit also holds during retries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertEquals(1, RecordingBluetoothSocket.sockets.size)
    }

    @Test
    fun twoHeadbandsConnectPastANamelessOneAndOneIsDisconnectedByItsAddress() {
        // A remote device made without a name is placed first, so the scan has to skip it and
        // carry on to the named headbands.
        val nameless = FakeHeadband.adapter().getRemoteDevice("00:00:00:00:00:0D")
        shadowOf(FakeHeadband.adapter()).setBondedDevices(linkedSetOf(nameless, first, second))
        manager.setWhiteList("BrainLink***")
        manager.setMaxConnectSize(2)
        manager.startConnect()
        waitFor { recorder.events.count { it.startsWith("success") } == 2 }
        assertEquals(2, manager.connectSize)

        // Only the given address is dropped: "lost" is reported for it and the count falls from 2
        // to 1.
        manager.disconnectDeviceByMac(first.address)
        waitFor { recorder.events.contains("lost ${first.address}") }
        assertEquals(1, manager.connectSize)
    }

    @Test
    fun failuresMoveOnToTheNextHeadbandAndRetryAfterSixSeconds() {
        // While connects are refused, each whitelisted headband fails once before the retry;
        // "Other" is never tried, so exactly two failures are expected.
        RecordingBluetoothSocket.refuse = true
        manager.startConnect()
        waitFor { recorder.events.count { it.startsWith("failed") } == 2 }
        assertTrue(recorder.events.containsAll(listOf("failed ${first.address}", "failed ${second.address}")))

        RecordingBluetoothSocket.refuse = false
        idleUntilRetry(Duration.ofSeconds(6))
        waitFor { recorder.events.any { it.startsWith("success") } }
        // The list counts every attempt: two refused and one successful retry.
        assertEquals(3, RecordingBluetoothSocket.sockets.size)
    }

    @Test
    fun aLostLinkIsReportedAndTheOtherHeadbandTakesItsPlace() {
        manager.startConnect()
        waitFor { recorder.events.any { it.startsWith("success") } }
        val lost = recorder.events.first { it.startsWith("success") }.removePrefix("success ")
        // The whitelisted headband that did not connect first.
        val other = listOf(first.address, second.address).single { it != lost }
        RecordingBluetoothSocket.sockets.single().breakLink()
        // After the break, the other headband is awaited rather than a retry of the lost one.
        waitFor { recorder.events.contains("success $other") }
        assertTrue(recorder.events.contains("lost $lost"))
        assertEquals(1, manager.connectSize)

        manager.close()
        // close also clears the singleton, so getInstance returns null afterwards.
        assertNull(BlueManager3.getInstance())
    }
}
