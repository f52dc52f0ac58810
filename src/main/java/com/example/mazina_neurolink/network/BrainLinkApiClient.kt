/*
 * A singleton HTTP client for the BrainLink backend. It activates or checks a device, starts and
 * ends recording sessions, posts averaged sensor summaries with optional per-sample points, and
 * builds browser URLs for reports and the cabinet. Each network method starts its own Thread and
 * builds a JSON body. It POSTs that body with a bearer token, then reads either the success or the
 * error stream based on the status code. It then calls exactly one of onSuccess or onError on that
 * worker thread, so callers must switch threads themselves before touching UI. The only shared
 * state is the base address, read once from the "brainlink.baseUrl" system property; the sessionId
 * string that startSession returns is the same kind of value that the other session methods and
 * URL builders take.
 */
package com.example.mazina_neurolink.network

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

object BrainLinkApiClient {

    /**
     * Shared prefix for every endpoint and built URL; it has no trailing slash because every path
     * appended to it begins with one. A run points it elsewhere with -Dbrainlink.baseUrl=...
     */
    private val BASE_URL = System.getProperty("brainlink.baseUrl", "https://api.example")
    /**
     * Used only by sendBrainSummary; the other endpoints are written inline.
     */
    private const val ENDPOINT = "/api/v1/brainlink/data"

    /**
     * Per-chunk averages that sendBrainSummary copies into the "metrics" object under different
     * keys: avgMiddleGamma becomes "midGamma", avgSignal becomes "signalQuality", and
     * avgBatteryCapacity is written twice, as "battery" and "batteryCapacity".
     */
    data class BrainSummary(
        val avgAttention: Int,
        val avgMeditation: Int,
        val avgSignal: Int,
        val avgDelta: Double,
        val avgTheta: Double,
        val avgLowAlpha: Double,
        val avgHighAlpha: Double,
        val avgLowBeta: Double,
        val avgHighBeta: Double,
        val avgLowGamma: Double,
        val avgMiddleGamma: Double,
        val avgBatteryCapacity: Int,
        val avgHeartRate: Int,
        val avgTemperature: Double,
        val avgAp: Int,
        val avgGrind: Int,
        val hardwareVersion: String,
        val avgRaw: Int,
        val avgGravityX: Double,
        val avgGravityY: Double,
        val avgGravityZ: Double,
        val avgRr: Double,
        val hrv: List<Int>
    )

    /**
     * The nullable ids are null only when the response lacks that key, and sessionId falls back to
     * the id that was sent; a key present with a non-numeric value becomes 0 through optInt.
     */
    data class SendResult(
        val sessionId: String,
        val dbEventId: Int?,
        val dbSessionRowId: Int?,
        val eventCount: Int?
    )

    /**
     * sessionId is required: a 2xx reply without it makes getString throw, which ends in onError.
     * status defaults to "active" and reportAllowed defaults to false.
     */
    data class SessionStartResult(
        val sessionId: String,
        val dbSessionRowId: Int?,
        val status: String,
        val reportAllowed: Boolean
    )

    /**
     * What register and login give back; the app keeps all four in AuthSessionStore.
     */
    data class AuthResult(
        val accessToken: String,
        val userId: String,
        val email: String,
        val name: String
    )

    data class SessionEndResult(
        val sessionId: String,
        val status: String,
        val eventCount: Int?
    )

    /**
     * Every flag defaults to false when absent, so an empty 2xx body reads as an unauthorized
     * device with no trial.
     */
    data class DeviceAccessResult(
        val authorized: Boolean,
        val canUseFullReport: Boolean,
        val trialActive: Boolean,
        val trialExpiresAt: String?,
        val message: String
    )

    /**
     * Both parts go through URLEncoder form encoding, so a sessionId "a b/c" becomes "a+b%2Fc".
     * The token travels in the query string here, while the POST methods send it as a bearer
     * header.
     */
    fun reportPdfUrl(sessionId: String, accessToken: String): String {
        return "$BASE_URL/api/v1/sessions/${URLEncoder.encode(sessionId, "UTF-8")}/report/pdf?token=${URLEncoder.encode(accessToken, "UTF-8")}"
    }

    /**
     * Same encoding as reportPdfUrl, but sessionId and token are both query parameters.
     */
    fun cabinetUrl(sessionId: String, accessToken: String): String {
        return "$BASE_URL/cabinet?sessionId=${URLEncoder.encode(sessionId, "UTF-8")}&token=${URLEncoder.encode(accessToken, "UTF-8")}"
    }

    /**
     * Opens the cabinet without a session, keyed only by the encoded token.
     */
    fun myCabinetUrl(accessToken: String): String {
        return "$BASE_URL/my?token=${URLEncoder.encode(accessToken, "UTF-8")}"
    }

    /**
     * One raw reading inside a chunk. The ts string is sent as given, and band values are Int,
     * while BrainSummary holds Double averages.
     */
    data class BrainSamplePoint(
        val ts: String,
        val attention: Int,
        val meditation: Int,
        val delta: Int,
        val theta: Int,
        val lowAlpha: Int,
        val highAlpha: Int,
        val lowBeta: Int,
        val highBeta: Int,
        val lowGamma: Int,
        val middleGamma: Int,
        val signal: Int
    )

    /**
     * Reports the device to the server and delivers its access rights. Unlike startSession, it
     * accepts an empty 2xx body.
     */
    fun activateOrCheckDevice(
        accessToken: String,
        deviceMac: String,
        deviceName: String,
        onSuccess: (DeviceAccessResult) -> Unit,
        onError: (String) -> Unit
    ) {
        /**
         * A fresh thread per call, so concurrent calls run in parallel with no ordering between
         * their callbacks.
         */
        Thread {
            var connection: HttpURLConnection? = null

            try {
                // The check runs before any connection is opened; return@Thread leaves the lambda,
                // and the finally block then sees a null connection.
                if (accessToken.isBlank()) {
                    onError("Нет access token")
                    return@Thread
                }

                val payload = JSONObject().apply {
                    put("deviceMac", deviceMac)
                    put("deviceName", deviceName)
                }

                val url = URL("$BASE_URL/api/v1/devices/activate-or-check")
                connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    setRequestProperty("Authorization", "Bearer $accessToken")
                }

                // Writing and closing the writer through use flushes the body before the status is
                // requested.
                connection.outputStream.writer(StandardCharsets.UTF_8).use {
                    it.write(payload.toString())
                }

                // Blocks until the server's status line arrives, or until the 30-second read
                // timeout throws.
                val responseCode = connection.responseCode
                val stream =
                    if (responseCode in 200..299) connection.inputStream else connection.errorStream
                // The chosen stream can be null when there is no body, and orEmpty turns that case
                // into "".
                val body = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
                // Releases the connection as soon as the body is read; the finally block covers
                // the paths that throw before this point.
                connection.disconnect()

                if (responseCode in 200..299) {
                    val json = if (body.isNotBlank()) JSONObject(body) else JSONObject()
                    // optString returns "" for a missing trialExpiresAt, and ifBlank maps that to
                    // null, so blank and absent values look the same to callers.
                    onSuccess(
                        DeviceAccessResult(
                            authorized = json.optBoolean("authorized", false),
                            canUseFullReport = json.optBoolean("canUseFullReport", false),
                            trialActive = json.optBoolean("trialActive", false),
                            trialExpiresAt = json.optString("trialExpiresAt").ifBlank { null },
                            message = json.optString("message")
                        )
                    )
                } else {
                    // Prefers the server's "detail" field. For example, {"detail":"Trial expired"}
                    // yields "Trial expired", while a non-JSON body such as an HTML page, or a
                    // blank detail, yields "HTTP 502" for a 502 status.
                    val errorText = try {
                        val json = JSONObject(body)
                        json.optString("detail").ifBlank { "HTTP $responseCode" }
                    } catch (_: Exception) {
                        "HTTP $responseCode"
                    }
                    onError(errorText)
                }
            } catch (e: Exception) {
                // Catches connection failures, malformed JSON and also any exception thrown from
                // inside onSuccess, which then causes onError to run after onSuccess has already
                // been entered.
                onError(e.message ?: "Неизвестная ошибка сети")
            } finally {
                connection?.disconnect()
            }
        }.start()
    }

    /**
     * Opens a session for the device and returns the server-assigned sessionId, along with whether
     * a report is allowed.
     */
    fun startSession(
        accessToken: String,
        deviceMac: String,
        deviceName: String,
        appVersion: String,
        onSuccess: (SessionStartResult) -> Unit,
        onError: (String) -> Unit
    ) {
        Thread {
            var connection: HttpURLConnection? = null

            try {
                if (accessToken.isBlank()) {
                    onError("Нет access token")
                    return@Thread
                }

                val payload = JSONObject().apply {
                    put("deviceMac", deviceMac)
                    put("deviceName", deviceName)
                    put("appVersion", appVersion)
                }

                val url = URL("$BASE_URL/api/v1/brainlink/sessions/start")
                connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    setRequestProperty("Authorization", "Bearer $accessToken")
                }

                connection.outputStream.writer(StandardCharsets.UTF_8).use {
                    it.write(payload.toString())
                }

                val responseCode = connection.responseCode
                val stream =
                    if (responseCode in 200..299) connection.inputStream else connection.errorStream
                val body = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
                connection.disconnect()

                if (responseCode in 200..299) {
                    // Unlike activateOrCheckDevice, a blank 2xx body is not tolerated:
                    // JSONObject("") throws, and the outer catch turns that into onError.
                    val json = JSONObject(body)
                    onSuccess(
                        SessionStartResult(
                            sessionId = json.getString("sessionId"),
                            dbSessionRowId = if (json.has("dbSessionRowId")) json.optInt("dbSessionRowId") else null,
                            status = json.optString("status", "active"),
                            reportAllowed = json.optBoolean("reportAllowed", false)
                        )
                    )
                } else {
                    val parsedError = try {
                        val json = JSONObject(body)
                        json.optString("detail").ifBlank { "HTTP $responseCode" }
                    } catch (_: Exception) {
                        "HTTP $responseCode"
                    }
                    onError(parsedError)
                }
            } catch (e: Exception) {
                onError(e.message ?: "Неизвестная ошибка сети")
            } finally {
                connection?.disconnect()
            }
        }.start()
    }


    /**
     * Closes a session, with an optional reason. The callbacks come last, so Kotlin callers who
     * skip reason must pass them as named arguments or as trailing lambdas.
     */
    fun endSession(
        accessToken: String,
        sessionId: String,
        reason: String? = null,
        onSuccess: (SessionEndResult) -> Unit,
        onError: (String) -> Unit
    ) {
        Thread {
            var connection: HttpURLConnection? = null

            try {
                if (accessToken.isBlank()) {
                    onError("Нет access token")
                    return@Thread
                }

                // When reason is null the body is just "{}", which is still written because
                // doOutput is set.
                val payload = JSONObject().apply {
                    if (reason != null) {
                        put("reason", reason)
                    }
                }

                // The id is form-encoded into a path segment, so a space in it becomes '+' rather
                // than "%20".
                val url = URL("$BASE_URL/api/v1/brainlink/sessions/${URLEncoder.encode(sessionId, "UTF-8")}/end")
                connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    setRequestProperty("Authorization", "Bearer $accessToken")
                }

                connection.outputStream.writer(StandardCharsets.UTF_8).use {
                    it.write(payload.toString())
                }

                val responseCode = connection.responseCode
                val stream =
                    if (responseCode in 200..299) connection.inputStream else connection.errorStream
                val body = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }
                    .orEmpty()
                connection.disconnect()

                if (responseCode in 200..299) {
                    // A blank 2xx body throws here and reaches onError, as in startSession.
                    val json = JSONObject(body)
                    onSuccess(
                        SessionEndResult(
                            sessionId = json.optString("sessionId").ifBlank { sessionId },
                            status = json.optString("status", "completed"),
                            eventCount = if (json.has("eventCount")) json.optInt("eventCount") else null
                        )
                    )
                } else {
                    val parsedError = try {
                        val json = JSONObject(body)
                        json.optString("detail").ifBlank { "HTTP $responseCode" }
                    } catch (_: Exception) {
                        "HTTP $responseCode"
                    }
                    onError(parsedError)
                }
            } catch (e: Exception) {
                onError(e.message ?: "Неизвестная ошибка сети")
            } finally {
                connection?.disconnect()
            }
        }.start()
    }

    /**
     * Posts one chunk of averaged metrics, with optional raw samples, for an existing session.
     * Only this method has its own timeout message and a 60-second read timeout.
     */
    fun sendBrainSummary(
        accessToken: String,
        userId: String,
        deviceName: String,
        deviceMac: String,
        sessionId: String,
        summary: BrainSummary,
        appVersion: String,
        samples: List<BrainSamplePoint> = emptyList(),
        onSuccess: (SendResult) -> Unit,
        onError: (String) -> Unit
    ) {
        Thread {
            var connection: HttpURLConnection? = null

            try {
                if (accessToken.isBlank()) {
                    onError("Нет access token")
                    return@Thread
                }

                val payload = JSONObject()
                payload.put("userId", userId)
                payload.put("sessionId", sessionId)
                payload.put("deviceName", deviceName)
                payload.put("deviceMac", deviceMac)
                payload.put("appVersion", appVersion)
                // The send time in UTC as an ISO-8601 string ending in "Z". It is taken on the
                // worker thread, so it can come slightly after the call.
                payload.put("timestamp", OffsetDateTime.now(ZoneOffset.UTC).toString())

                val metrics = JSONObject().apply {
                    put("delta", summary.avgDelta)
                    put("theta", summary.avgTheta)
                    put("lowAlpha", summary.avgLowAlpha)
                    put("highAlpha", summary.avgHighAlpha)
                    put("lowBeta", summary.avgLowBeta)
                    put("highBeta", summary.avgHighBeta)
                    put("lowGamma", summary.avgLowGamma)
                    put("midGamma", summary.avgMiddleGamma)
                    put("signalQuality", summary.avgSignal)
                    put("attention", summary.avgAttention)
                    put("meditation", summary.avgMeditation)
                    put("battery", summary.avgBatteryCapacity)
                    put("batteryCapacity", summary.avgBatteryCapacity)
                    put("heartRate", summary.avgHeartRate)
                    put("temperature", summary.avgTemperature)
                    put("ap", summary.avgAp)
                    put("grind", summary.avgGrind)
                    put("hardwareVersion", summary.hardwareVersion)

                    put("raw", summary.avgRaw)
                    put("gravityX", summary.avgGravityX)
                    put("gravityY", summary.avgGravityY)
                    put("gravityZ", summary.avgGravityZ)

                    put("rr", summary.avgRr)
                    val hrvArray = JSONArray()
                    // HRV values keep their list order; an empty list still sends "hrv": [].
                    summary.hrv.forEach { hrvArray.put(it) }
                    put("hrv", hrvArray)
                }
                payload.put("metrics", metrics)

                // The same four tags go with every chunk, whatever the summary contains.
                val tagsArray = JSONArray()
                tagsArray.put("android")
                tagsArray.put("streaming-chunk")
                tagsArray.put("brainlink-pro")
                tagsArray.put("extended-sensors")
                payload.put("tags", tagsArray)

                // With no samples, the "samples" key is left out entirely rather than sent as an
                // empty array.
                if (samples.isNotEmpty()) {
                    val samplesArray = JSONArray()
                    samples.forEach { point ->
                        val item = JSONObject()
                        item.put("ts", point.ts)
                        item.put("attention", point.attention)
                        item.put("meditation", point.meditation)
                        item.put("delta", point.delta)
                        item.put("theta", point.theta)
                        item.put("lowAlpha", point.lowAlpha)
                        item.put("highAlpha", point.highAlpha)
                        item.put("lowBeta", point.lowBeta)
                        item.put("highBeta", point.highBeta)
                        item.put("lowGamma", point.lowGamma)
                        item.put("midGamma", point.middleGamma)
                        item.put("signalQuality", point.signal)
                        samplesArray.put(item)
                    }
                    payload.put("samples", samplesArray)
                }

                val url = URL("$BASE_URL$ENDPOINT")
                connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15_000
                    // The read timeout is twice that of the other calls, leaving room for larger
                    // sample payloads.
                    readTimeout = 60_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    setRequestProperty("Authorization", "Bearer $accessToken")
                }

                connection.outputStream.writer(StandardCharsets.UTF_8).use {
                    it.write(payload.toString())
                }

                val responseCode = connection.responseCode
                val stream =
                    if (responseCode in 200..299) connection.inputStream else connection.errorStream
                val body = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }
                    .orEmpty()
                connection.disconnect()

                if (responseCode in 200..299) {
                    // A blank 2xx body is accepted and every result field falls back to its
                    // default.
                    val json = if (body.isNotBlank()) JSONObject(body) else JSONObject()
                    onSuccess(
                        SendResult(
                            sessionId = json.optString("sessionId").ifBlank { sessionId },
                            dbEventId = if (json.has("dbEventId")) json.optInt("dbEventId") else null,
                            dbSessionRowId = if (json.has("dbSessionRowId")) json.optInt("dbSessionRowId") else null,
                            eventCount = if (json.has("eventCount")) json.optInt("eventCount") else null
                        )
                    )
                } else {
                    // Unlike the other methods, the "detail" field is not parsed: the raw body is
                    // cut to its first 300 characters and appended, for example "HTTP 500
                    // {\"error\":...}".
                    onError("HTTP $responseCode ${body.take(300)}")
                }
            } catch (_: SocketTimeoutException) {
                onError("Сервер не ответил вовремя. Данные могли быть сохранены, но подтверждение не получено.")
            } catch (e: Exception) {
                onError(e.message ?: "Неизвестная ошибка сети")
            } finally {
                // Runs on every path, including the blank-token return, where connection is still
                // null and the safe call skips it.
                connection?.disconnect()
            }
        }.start()
    }

    fun registerUser(
        name: String,
        phone: String,
        email: String,
        password: String,
        onSuccess: (AuthResult) -> Unit,
        onError: (String) -> Unit
    ) {
        val payload = JSONObject().apply {
            put("name", name)
            put("phone", phone)
            put("email", email)
            put("password", password)
        }
        postAuth("/api/v1/auth/register", payload, { onSuccess(authResult(it)) }, onError)
    }

    fun loginUser(
        email: String,
        password: String,
        onSuccess: (AuthResult) -> Unit,
        onError: (String) -> Unit
    ) {
        val payload = JSONObject().apply {
            put("email", email)
            put("password", password)
        }
        postAuth("/api/v1/auth/login", payload, { onSuccess(authResult(it)) }, onError)
    }

    /**
     * Asks the server to mail a reset code; onSuccess gets the server's message.
     */
    fun requestPasswordResetCode(
        email: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val payload = JSONObject().apply {
            put("email", email)
        }
        postAuth("/api/v1/auth/password-reset/request", payload, { onSuccess(it.optString("message")) }, onError)
    }

    fun confirmPasswordReset(
        email: String,
        code: String,
        newPassword: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val payload = JSONObject().apply {
            put("email", email)
            put("code", code)
            put("newPassword", newPassword)
        }
        postAuth("/api/v1/auth/password-reset/confirm", payload, { onSuccess(it.optString("message")) }, onError)
    }

    /**
     * The id may come as a number or a string; optString gives its text either way.
     */
    private fun authResult(json: JSONObject): AuthResult {
        val user = json.optJSONObject("user") ?: JSONObject()
        return AuthResult(
            accessToken = json.getString("accessToken"),
            userId = user.optString("id"),
            email = user.optString("email"),
            name = user.optString("name")
        )
    }

    /**
     * The account calls need no token: the same thread, JSON body and "detail" errors as the
     * methods above. A blank 2xx body reads as an empty object.
     */
    private fun postAuth(
        path: String,
        payload: JSONObject,
        onSuccess: (JSONObject) -> Unit,
        onError: (String) -> Unit
    ) {
        Thread {
            var connection: HttpURLConnection? = null

            try {
                val url = URL("$BASE_URL$path")
                connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                }

                connection.outputStream.writer(StandardCharsets.UTF_8).use {
                    it.write(payload.toString())
                }

                val responseCode = connection.responseCode
                val stream =
                    if (responseCode in 200..299) connection.inputStream else connection.errorStream
                val body = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
                connection.disconnect()

                if (responseCode in 200..299) {
                    onSuccess(if (body.isNotBlank()) JSONObject(body) else JSONObject())
                } else {
                    val parsedError = try {
                        val json = JSONObject(body)
                        json.optString("detail").ifBlank { "HTTP $responseCode" }
                    } catch (_: Exception) {
                        "HTTP $responseCode"
                    }
                    onError(parsedError)
                }
            } catch (e: Exception) {
                onError(e.message ?: "Неизвестная ошибка сети")
            } finally {
                connection?.disconnect()
            }
        }.start()
    }
}
