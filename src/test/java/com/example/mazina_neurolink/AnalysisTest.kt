/*
 * Robolectric tests that drive MainActivity through analysis collection and its cabinet WebView,
 * using a login saved by TestBackend and a FakeHeadband that advertises and accepts a connection.
 * Each test calls launch() to start the activity and keep a reference to it, and may call
 * connect() to reach a connected headband. It then calls the activity's methods directly and
 * checks its status text, screen and WebView. Pages the app opens are fetched again through
 * TestBackend to check what was uploaded. close() ends the scenario after every test, so every
 * test must launch at least once before it finishes.
 */
package com.example.mazina_neurolink

import android.Manifest
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elririo.bluetoothconnect.waitFor
import com.elririo.bluetoothconnect.FakeHeadband
import com.elririo.bluetoothconnect.Frames
import com.example.mazina_neurolink.data.model.AppScreen
import com.example.mazina_neurolink.network.BrainLinkApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class AnalysisTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // onActivity runs its block synchronously on the main thread, so activity is set before
        // launch returns.
        scenario.onActivity { activity = it }
    }

    @After
    fun close() = scenario.close()

    private fun connect(): FakeHeadband {
        FakeHeadband.enableBluetooth()
        // Both permissions are granted first, so checkPermissionsAndConnect starts scanning
        // straight away instead of asking for them.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        activity.checkPermissionsAndConnect()
        val headband = FakeHeadband("00:11:22:33:44:55", "BrainLink_Pro")
        headband.advertise()
        headband.accept()
        // The first status message after the handshake shows the connection flow has moved on; its
        // text is not checked here.
        waitFor { activity.statusText.isNotEmpty() }
        return headband
    }

    /**
     * Depth-first search of the view tree from the window's decor view; it returns the first
     * WebView found, or null when there is none yet.
     */
    private fun webView(view: View = activity.window.decorView): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }

    private fun openedWebView(): WebView {
        // The WebView exists only once the cabinet screen is shown, so this waits for it before
        // the non-null assertion.
        waitFor { webView() != null }
        return webView()!!
    }

    @Test
    fun collectionNeedsALoginAndAConnectedHeadband() {
        launch()
        activity.startAnalysisCollection()
        assertEquals("Сначала войдите в аккаунт", activity.statusText)
        scenario.close()

        // The first launch has no stored login. The activity is closed and launched again after
        // logIn so that it reads the saved session, and the check then stops at the missing
        // headband instead.
        TestBackend.logIn(context)
        launch()
        activity.startAnalysisCollection()
        assertEquals("Сначала подключите обруч", activity.statusText)
        assertFalse(activity.isCollectingAnalysis)
    }

    @Test
    fun collectedReadingsAreUploadedAndTheSessionsCabinetOpens() {
        val token = TestBackend.logIn(context)
        launch()
        val headband = connect()
        activity.startAnalysisCollection()
        waitFor { activity.isCollectingAnalysis }

        // Finishing before any frame has arrived must leave collection running and report that
        // there is nothing to send.
        activity.finishAnalysisCollectionAndUpload()
        assertEquals("Нет данных для отправки", activity.statusText)
        assertTrue(activity.isCollectingAnalysis)

        // Three sets of frames, each followed by one simulated second on the main looper, bring
        // both the elapsed seconds and the sample count to 3. The page must then show attention:
        // 50 for the readings 40, 50 and 60, and list 40 and 60 among the samples.
        for (attention in listOf(40, 50, 60)) {
            headband.send(Frames.brainWave(signal = 20, attention = attention, meditation = 30), Frames.raw(1234), Frames.gravity(10, 20, 30))
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        assertEquals(3, activity.collectionSecondsElapsed)
        assertEquals(3, activity.collectedSamplesCount)

        activity.finishAnalysisCollectionAndUpload()
        waitFor { activity.currentScreen == AppScreen.CABINET }
        assertEquals("Данные отправлены", activity.statusText)
        assertFalse(activity.isCollectingAnalysis)
        // The session id is taken from the cabinet URL up to the next &, so that
        // BrainLinkApiClient can rebuild the expected URL for comparison.
        val sessionId = Regex("sessionId=([^&]+)").find(activity.cabinetUrl)!!.groupValues[1]
        assertEquals(BrainLinkApiClient.cabinetUrl(sessionId, token), activity.cabinetUrl)
        assertEquals(activity.cabinetUrl, shadowOf(openedWebView()).lastLoadedUrl)

        val page = TestBackend.page(activity.cabinetUrl)
        // The two onclick handlers show that the page offers the buttons that call the app's
        // Android bridge, which the next test invokes.
        listOf("Статус: completed", "appVersion: 1.0", "attention: 50", "meditation: 30", "signalQuality: 20", "raw: 1234",
            "gravityX: 10", "gravityZ: 30", "heartRate: 72", "samples: 3", "\"attention\":40", "\"attention\":60",
            "onclick=\"Android.tasksCompleted()\"", "onclick=\"Android.sessionEndedNoReport()\""
        ).forEach { assertTrue(it, page.contains(it)) }
    }

    @Test
    fun personalCabinetOpensAndReportsBackToTheConnectionScreen() {
        val token = TestBackend.logIn(context, name = "Борис")
        launch()
        activity.openPersonalCabinet()
        assertEquals(AppScreen.CABINET, activity.currentScreen)
        assertEquals(BrainLinkApiClient.myCabinetUrl(token), activity.cabinetUrl)
        assertTrue(TestBackend.page(activity.cabinetUrl).contains("Личный кабинет: Борис"))

        var webView = openedWebView()
        val client = shadowOf(webView).webViewClient
        // onPageFinished is called directly on the client. A finished load must keep the cabinet
        // screen and leave the failure flag unset.
        client.onPageFinished(webView, activity.cabinetUrl)
        assertEquals(AppScreen.CABINET, activity.currentScreen)
        assertFalse(activity.cabinetLoadFailed)

        // A main-frame request and a host-lookup error are built by hand for onReceivedError. The
        // activity must then mark the load as failed, go back to the connection screen and show
        // the error description.
        val request = object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(activity.cabinetUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        client.onReceivedError(webView, request, error)
        assertTrue(activity.cabinetLoadFailed)
        assertEquals(AppScreen.CONNECTION, activity.currentScreen)
        assertEquals("Не удалось открыть кабинет: net::ERR_NAME_NOT_RESOLVED", activity.statusText)

        // The error above left the connection screen, so each round reopens the cabinet and finds
        // the new WebView. It then invokes the bridge method by reflection on the object
        // registered as "Android", as the page's onclick would, and expects the connection screen
        // with the matching message.
        for ((call, message) in listOf(
            "tasksCompleted" to "Задания в кабинете выполнены",
            "sessionEndedNoReport" to "Сессия завершена, отчёт недоступен"
        )) {
            activity.openPersonalCabinet()
            webView = openedWebView()
            val bridge = shadowOf(webView).getJavascriptInterface("Android")
            bridge.javaClass.getMethod(call).invoke(bridge)
            waitFor { activity.currentScreen == AppScreen.CONNECTION }
            assertEquals(message, activity.statusText)
        }
    }
}
