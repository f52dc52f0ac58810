/*
 * Drives LinkManager through FakeHeadband's simulated LE scan, GATT connection and notifications,
 * and checks the listener calls that Recorder collects as text lines. Each test advertises
 * headbands to the scan callbacks, accepts the GATT connection, then sends frames built by Frames
 * and compares the recorded lines in order. setUp sets the whitelist and both listeners on the
 * manager that init returns. tearDown closes whatever init(null) returns, if anything, so the next
 * test does not inherit a running manager.
 */
package com.elririo.bluetoothconnect

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elririo.bluetoothconnect.bean.BrainWave
import com.elririo.bluetoothconnect.bean.Gravity
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LinkManagerTest {
    /**
     * JUnit builds a new test object for each test, so every test starts with an empty event list.
     */
    private val recorder = Recorder()
    private lateinit var manager: LinkManager
    /**
     * Both names are in the whitelist set in setUp, and the MACs differ in the last byte so the
     * events can be told apart.
     */
    private val a = FakeHeadband("00:00:00:00:00:0A", "BrainLink_Pro")
    private val b = FakeHeadband("00:00:00:00:00:0B", "BrainLink_Lite")

    @Before
    fun setUp() {
        FakeHeadband.enableBluetooth()
        manager = LinkManager.init(ApplicationProvider.getApplicationContext<Application>())
        manager.setWhiteList("BrainLink_Pro,BrainLink_Lite")
        manager.setOnConnectListener(recorder)
        manager.setEegPowerDataListener(recorder)
    }

    /**
     * The elvis keeps the expression body's type Unit when init(null) gives null.
     */
    @After
    fun tearDown() = LinkManager.init(null)?.close() ?: Unit

    @Test
    fun whitelistedHeadbandConnectsUpToTheMaxAndItsDataIsParsed() {
        // With a maximum of one, b is advertised after a and must get no GATT object, as the check
        // below shows.
        manager.setMaxConnectSize(1)
        manager.startScan()
        val stranger = FakeHeadband("00:00:00:00:00:0C", "Other")
        // "Other" is not whitelisted, so no connection may be opened to it.
        stranger.advertise()
        a.advertise()
        b.advertise()
        assertTrue(shadowOf(stranger.device).bluetoothGatts.isEmpty())
        assertTrue(shadowOf(b.device).bluetoothGatts.isEmpty())

        a.accept()
        assertEquals(listOf("start ${a.mac}", "connecting ${a.mac}", "success ${a.mac}"), recorder.events)

        recorder.events.clear()
        // Each of the four frame kinds gives exactly one event, in send order; 72 is the heart
        // rate that Frames.brainWave uses by default.
        a.send(Frames.brainWave(signal = 20, attention = 60, meditation = 40), Frames.raw(-300), Frames.gravity(1, 2, 3), Frames.rr(800, 810, 790, 780))
        assertEquals(
            listOf("wave ${a.mac} 20 60 40 72", "raw ${a.mac} -300", "gravity ${a.mac} 1 2 3", "rr ${a.mac} [800, 810, 790, 780]"),
            recorder.events
        )

        recorder.events.clear()
        manager.disconnectDeviceByMac(a.mac)
        // The lost event arrives only after the main looper runs, and the link must end up closed.
        FakeHeadband.idle()
        assertEquals(listOf("lost ${a.mac}"), recorder.events)
        assertTrue(shadowOf(a.gatt).isClosed)
    }

    @Test
    fun eachHeadbandHasItsOwnParser() {
        manager.setMaxConnectSize(2)
        manager.startScan()
        a.advertise()
        a.accept()
        b.advertise()
        b.accept()
        recorder.events.clear()
        val frameA = Frames.brainWave(signal = 1, attention = 11, meditation = 12)
        // The first 20 bytes of a's frame arrive before all of b's frame and the rest after it, so
        // a shared buffer would mix them; b's wave must come first and a's must still parse whole.
        a.send(frameA.copyOfRange(0, 20))
        b.send(Frames.brainWave(signal = 2, attention = 21, meditation = 22))
        a.send(frameA.copyOfRange(20, frameA.size))
        assertEquals(listOf("wave ${b.mac} 2 21 22 72", "wave ${a.mac} 1 11 12 72"), recorder.events)
    }

    @Test
    fun aFakeConnectionIsDisconnected() {
        manager.startScan()
        a.advertise()
        a.accept()
        recorder.events.clear()
        // Ten identical readings with signal 0 must all be reported, and then followed by a lost
        // event.
        repeat(10) { a.send(Frames.brainWave(signal = 0, attention = 50, meditation = 50)) }
        assertEquals("lost ${a.mac}", recorder.events.last())
        assertEquals(10, recorder.events.count { it.startsWith("wave") })
    }

    @Test
    fun closeStopsTheScanAndDisconnects() {
        manager.startScan()
        a.advertise()
        a.accept()
        // close must close the GATT, leave no LE scan callback registered, and make the next init
        // build a new manager.
        manager.close()
        FakeHeadband.idle()
        assertTrue(shadowOf(a.gatt).isClosed)
        assertTrue(shadowOf(FakeHeadband.adapter().bluetoothLeScanner).scanCallbacks.isEmpty())
        assertNotSame(manager, LinkManager.init(ApplicationProvider.getApplicationContext<Application>()))
    }
}
