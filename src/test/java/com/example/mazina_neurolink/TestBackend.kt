package com.example.mazina_neurolink

import android.content.Context
import com.example.mazina_neurolink.network.AuthSessionStore
import org.json.JSONObject
import com.example.mazina_neurolink.backend.BackendServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/** The backend stand-in, started once per run on a free port; the app is pointed at it. */
object TestBackend {
    private val mail = ByteArrayOutputStream()
    val server = BackendServer(0, PrintStream(mail, true, "UTF-8")).apply { start() }

    init {
        System.setProperty("brainlink.baseUrl", server.baseUrl())
    }

    /** Registers a new user on the stand-in and saves the login as the app would. */
    fun logIn(context: Context, name: String = "Анна"): String {
        val email = "user-${UUID.randomUUID()}@example.com"
        val connection = URL(server.baseUrl() + "/api/v1/auth/register").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use {
            it.write(JSONObject().put("name", name).put("email", email).put("password", "secret1").toString().toByteArray())
        }
        val answer = JSONObject(connection.inputStream.bufferedReader().readText())
        val token = answer.getString("accessToken")
        AuthSessionStore(context).saveSession(token, answer.getJSONObject("user").optString("id"), email, name)
        return token
    }

    /** A page of the stand-in, as the cabinet WebView would load it. */
    fun page(url: String): String = URL(url).readText()

    fun lastResetCode(email: String): String =
        Regex("для $email: (\\d{6})").findAll(mail.toString("UTF-8")).last().groupValues[1]
}
