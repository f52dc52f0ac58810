/*
 * Checks that UnityToAndroidActivity forwards one headband's parsed values to Unity as calls
 * addressed to an object named after the headband. The assertions read the log under the
 * "UnityPlayer" tag, so they depend on each call being logged as "Name.Method(value)". Only
 * membership is checked, not order or count.
 */
package com.elririo.bluetoothconnect

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elririo.bluetoothconnect.unity.UnityToAndroidActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
class UnityToAndroidActivityTest {
    @Test
    fun eachHeadbandsDataGoesToItsGameObject() {
        FakeHeadband.enableBluetooth()
        val controller = Robolectric.buildActivity(UnityToAndroidActivity::class.java).setup()
        controller.get().init()
        val headband = FakeHeadband("00:11:22:33:44:55", "BrainLink_Pro")
        headband.advertise()
        headband.accept()
        // The gravity frame carries a negative Y to show that the sign survives; heart rate 72 is
        // the brainWave default.
        headband.send(Frames.brainWave(signal = 20, attention = 60, meditation = 40), Frames.raw(1234), Frames.gravity(100, -200, 300))

        val sent = ShadowLog.getLogsForTag("UnityPlayer").map { it.msg }
        listOf(
            "BrainLink_Pro.ReceivePoorSignal(20)", "BrainLink_Pro.ReceiveAttention(60)", "BrainLink_Pro.ReceiveMeditation(40)",
            "BrainLink_Pro.ReceiveHeaetRate(72)", "BrainLink_Pro.receiveRaw(1234)",
            "BrainLink_Pro.ReceiveXValue(100)", "BrainLink_Pro.ReceiveYValue(-200)", "BrainLink_Pro.ReceiveZValue(300)"
        ).forEach { assertTrue(it, sent.contains(it)) }
        // The manager is closed here, since the test has no tearDown of its own.
        LinkManager.init(null).close()
    }
}
