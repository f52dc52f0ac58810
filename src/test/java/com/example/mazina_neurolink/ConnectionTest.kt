/*
 * Robolectric and Compose tests of MainActivity's Bluetooth connection flow against FakeHeadband
 * devices. They cover the permission request and its denial, which device is accepted, how
 * readings are shown and clamped, the limit of five attempts, and teardown after a lost link or a
 * stop. A login is saved and Bluetooth enabled before each test. Each test launches the activity
 * through launch(), in hidden mode if asked, and connect() grants permissions, starts scanning and
 * has the headband advertise and accept. The empty compose rule launches nothing itself; it
 * queries the UI of the activity that the scenario starts.
 */
package com.example.mazina_neurolink

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elririo.bluetoothconnect.waitFor
import com.elririo.bluetoothconnect.FakeHeadband
import com.elririo.bluetoothconnect.Frames
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class ConnectionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun logIn() {
        TestBackend.logIn(context)
        FakeHeadband.enableBluetooth()
    }

    @After
    fun close() = scenario.close()

    private fun launch(hiddenMode: Boolean = false) {
        // hiddenMode travels as the EXTRA_HIDDEN_MODE boolean extra; hidden mode is what brings
        // out the extended readings checked below.
        val intent = Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_HIDDEN_MODE, hiddenMode)
        scenario = ActivityScenario.launch(intent)
        scenario.onActivity { activity = it }
    }

    private fun grantBluetooth() =
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    private fun connect(): FakeHeadband {
        grantBluetooth()
        activity.checkPermissionsAndConnect()
        val headband = FakeHeadband("00:11:22:33:44:55", "BrainLink_Pro")
        headband.advertise()
        headband.accept()
        return headband
    }

    /**
     * Searches all nodes by substring, so a bare label such as "Пульс" matches whatever value
     * follows it. An empty result means the text is absent, which onNodeWithText cannot check
     * without failing.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun missingPermissionsAreAskedForAndADenialIsShown() {
        launch()
        // No permissions are granted yet, so the call must request both. The denial is then fed
        // back by hand through onRequestPermissionsResult.
        activity.checkPermissionsAndConnect()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.toList().containsAll(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)))
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("Нет разрешений Bluetooth: подключение невозможно", activity.statusText)
        assertFalse(activity.isScanning)

        // Once the permissions are granted, the same call starts scanning at attempt 1 of 5.
        grantBluetooth()
        activity.checkPermissionsAndConnect()
        assertTrue(activity.isScanning)
        assertEquals("Поиск обруча… попытка 1 из 5", activity.connectionMessage)
    }

    @Test
    fun whitelistedHeadbandConnectsAndTheDeviceCheckIsRefused() {
        launch()
        grantBluetooth()
        activity.checkPermissionsAndConnect()
        // A device with a different MAC and name advertises first, and no GATT connection may be
        // opened to it. The 00:11:22:33:44:55 headband then connects and scanning stops.
        val stranger = FakeHeadband("66:77:88:99:AA:BB", "Other band")
        stranger.advertise()
        assertTrue(shadowOf(stranger.device).bluetoothGatts.isEmpty())

        val headband = FakeHeadband("00:11:22:33:44:55", "BrainLink_Pro")
        headband.advertise()
        headband.accept()
        assertTrue(activity.isConnected)
        assertFalse(activity.isScanning)
        assertEquals("Обруч подключён: BrainLink_Pro", activity.connectionMessage)
        // The link is up, but the device check that follows is refused, and the refusal arrives as
        // the status text.
        waitFor { activity.statusText.isNotEmpty() }
        assertEquals("Устройство BrainLink_Pro не активировано: доступ не подтверждён", activity.statusText)
    }

    @Test
    fun readingsAreClampedAndShownWithTheExtendedValuesInHiddenMode() {
        launch(hiddenMode = true)
        val headband = connect()
        // Signal 25 is labelled a good signal. In hidden mode the raw, gravity and RR frames are
        // shown as well as attention and meditation.
        headband.send(
            Frames.brainWave(signal = 25, attention = 60, meditation = 40),
            Frames.raw(1234),
            Frames.gravity(100, -200, 300),
            Frames.rr(800, 810, 790, 780)
        )
        compose.waitForIdle()
        listOf(
            "Сигнал: 25 (Хороший сигнал)", "Внимание: 60", "Медитация: 40", "Заряд: 90%",
            "Пульс: 72", "Температура: 36.5", "AP: 7", "Grind: 3", "Версия обруча: 2.512",
            "Raw: 1234", "Гравитация: X 100, Y -200, Z 300", "RR: 800, 810, 790, 780"
        ).forEach { compose.onNodeWithText(it).assertExists() }

        // Out-of-range values are clamped: signal 250 shows as 200 with the poor-signal label,
        // attention 150 and meditation 101 show as 100, and battery 120 shows as 100%.
        headband.send(Frames.brainWave(signal = 250, attention = 150, meditation = 101, battery = 120))
        compose.waitForIdle()
        listOf("Сигнал: 200 (Плохой сигнал)", "Внимание: 100", "Медитация: 100", "Заряд: 100%")
            .forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun extendedValuesAreHiddenOutsideHiddenMode() {
        launch()
        val headband = connect()
        headband.send(Frames.brainWave(signal = 25, attention = 60, meditation = 40), Frames.raw(1234))
        compose.waitForIdle()
        assertTrue(shows("Внимание: 60"))
        // Outside hidden mode the heart-rate and raw labels must not appear at all, not even
        // empty.
        assertFalse(shows("Пульс"))
        assertFalse(shows("Raw"))
    }

    @Test
    fun failedAttemptsAreRetriedFiveTimesThenGivenUp() {
        launch()
        grantBluetooth()
        activity.checkPermissionsAndConnect()
        val headband = FakeHeadband("00:11:22:33:44:55", "BrainLink_Pro")
        // In each round the headband advertises and then refuses the connection, and three
        // simulated seconds on the main looper let the next attempt begin, so the message counts
        // from 1 to 5. After the fifth refusal the flow gives up, stops scanning and leaves no
        // scan callback registered.
        for (attempt in 1..5) {
            assertEquals("Поиск обруча… попытка $attempt из 5", activity.connectionMessage)
            headband.advertise()
            headband.refuse()
            assertFalse(activity.isConnected)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        }
        assertEquals("Не удалось подключиться после 5 попыток", activity.connectionMessage)
        assertFalse(activity.isScanning)
        assertTrue(shadowOf(FakeHeadband.adapter().bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun lostLinkAndStopResetTheConnection() {
        launch()
        var headband = connect()
        // The GATT reports a disconnection from the device side, and the activity must drop the
        // connection and report the lost link.
        shadowOf(headband.gatt).notifyDisconnection(headband.mac)
        FakeHeadband.idle()
        assertFalse(activity.isConnected)
        assertEquals("Связь с обручем потеряна", activity.connectionMessage)

        // The flow is stopped and run again from scratch. While connected the stop button is
        // shown, and stopping must close the GATT, remove every scan callback and show that no
        // headband is connected.
        activity.stopConnectionFlow()
        headband = connect()
        assertTrue(activity.isConnected)
        compose.onNodeWithText("Остановить").assertExists()
        activity.stopConnectionFlow()
        assertFalse(activity.isConnected)
        assertFalse(activity.isScanning)
        assertTrue(shadowOf(headband.gatt).isClosed)
        assertTrue(shadowOf(FakeHeadband.adapter().bluetoothLeScanner).scanCallbacks.isEmpty())
        assertEquals("Обруч не подключён", activity.connectionMessage)
    }
}
