/*
 * Tests the small helpers: the distraction detectors, EyesUtil's windowed peak,
 * FakeConnectionUtil's no-change counter, SharedPreferencesUtil's typed storage, and
 * BluetoothUtil's adapter switching and permission request. The stateful helpers are fed sequences
 * one value at a time, and the list of their answers is compared with a worked expectation.
 */
package com.elririo.bluetoothconnect.utill

import android.Manifest
import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elririo.bluetoothconnect.FakeHeadband
import com.elririo.bluetoothconnect.ble.utils.BluetoothUtil
import com.elririo.bluetoothconnect.ble.utils.EyesUtil
import com.elririo.bluetoothconnect.ble.utils.SharedPreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UtilsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun distractionIsADropOfMoreThan30BelowThePeakReportedOnce() {
        val util = DistractedUtill()
        // Peak 80: 60 is only 20 below it, 45 is 35 below and is reported, and 40 is not reported
        // again. 90 becomes the new peak, and 55 is 35 below it, so it is reported.
        assertEquals(listOf(false, false, false, true, false, false, true),
            listOf(50, 80, 60, 45, 40, 90, 55).map { util.add(it) })
    }

    @Test
    fun distractedUtill2ForgetsThePeakAfterAThirdTrough() {
        val values = listOf(50, 80, 70, 75, 65, 72, 60, 70, 45)
        // DistractedUtill keeps the peak of 80, so 45 counts as a drop; DistractedUtill2 does not
        // report it after the troughs at 70, 65 and 60.
        assertTrue(DistractedUtill().let { util -> values.map { util.add(it) } }.last())
        val util = DistractedUtill2()
        assertFalse(values.map { util.add(it) }.any { it })
        // Afterwards, 75 followed by 40 is reported by DistractedUtill2.
        assertTrue(util.add(75).not() && util.add(40))
    }

    @Test
    fun eyesUtilReportsTheLargestMagnitudeOfEach80SamplesAsPercent() {
        // EyesUtil keeps its count across calls, so each run of 80 makes up one whole window. The
        // first 79 calls return -1, and the 80th returns the window's result: 1250 gives 50.
        val first = (1..80).map { EyesUtil.eyesDate(if (it == 1) -1250 else 100) }
        assertEquals(List(79) { -1 } + 50, first)
        val second = (1..80).map { EyesUtil.eyesDate(if (it == 3) 9000 else 0) }
        // 9000 is held at 100, and in the third window 2000 gives 80, outweighing -10.
        assertEquals(100, second.last())
        val third = (1..80).map { EyesUtil.eyesDate(if (it == 1) -10 else if (it == 2) 2000 else 0) }
        assertEquals(80, third.last())
    }

    @Test
    fun fakeConnectionIsTenReadingsWithoutAChangeOfBothValues() {
        val util = FakeConnectionUtil()
        // A non-zero third argument never flags a fake connection, even after 20 identical
        // readings.
        assertFalse((1..20).map { util.isFakeConnection(50, 50, 30) }.any { it })
        // With the third argument 0 and both values unchanged, the tenth reading flags it.
        assertEquals(List(9) { false } + true, (1..10).map { util.isFakeConnection(50, 50, 0) })
        assertFalse((1..10).map { util.isFakeConnection(it, 50 + it, 0) }.any { it })
        // Changing only the first value still counts as no change of both, so the tenth reading
        // flags it.
        assertTrue((1..10).map { util.isFakeConnection(it, 50, 0) }.last())
    }

    @Test
    fun sharedPreferencesKeepEachTypeByItsDefaultValue() {
        SharedPreferencesUtil.saveData(context, "i", 7)
        SharedPreferencesUtil.saveData(context, "b", true)
        SharedPreferencesUtil.saveData(context, "s", "text")
        SharedPreferencesUtil.saveData(context, "f", 1.5f)
        SharedPreferencesUtil.saveData(context, "l", 9L)
        // The default's type decides which stored type is read back; a missing key returns the
        // default.
        assertEquals(7, SharedPreferencesUtil.getData(context, "i", 0))
        assertEquals(true, SharedPreferencesUtil.getData(context, "b", false))
        assertEquals("text", SharedPreferencesUtil.getData(context, "s", ""))
        assertEquals(1.5f, SharedPreferencesUtil.getData(context, "f", 0f))
        assertEquals(9L, SharedPreferencesUtil.getData(context, "l", 0L))
        assertEquals(3, SharedPreferencesUtil.getData(context, "missing", 3))
        // A Double default is not among the handled types, so it reads back as null.
        assertNull(SharedPreferencesUtil.getData(context, "d", 1.0))
    }

    @Test
    fun bluetoothUtilSwitchesTheAdapterAndAsksForLocation() {
        BluetoothUtil.openBluetooth(context)
        assertTrue(FakeHeadband.adapter().isEnabled)
        BluetoothUtil.closeBluetooth(context)
        assertFalse(FakeHeadband.adapter().isEnabled)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        BluetoothUtil.applyLimits(activity)
        // applyLimits requests coarse and then fine location, in that order.
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
