package com.example.mazina_neurolink

import android.os.Looper
import com.example.mazina_neurolink.backend.BackendServer
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** The backend stand-in, started once per run on a free port; the app is pointed at it. */
object TestBackend {
    private val mail = ByteArrayOutputStream()
    val server = BackendServer(0, PrintStream(mail, true, "UTF-8")).apply { start() }

    init {
        System.setProperty("brainlink.baseUrl", server.baseUrl())
    }

    fun lastResetCode(email: String): String =
        Regex("для $email: (\\d{6})").findAll(mail.toString("UTF-8")).last().groupValues[1]
}

/** Runs the main looper until the condition holds; fails after ten seconds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
