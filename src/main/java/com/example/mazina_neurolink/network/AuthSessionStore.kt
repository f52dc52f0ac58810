/*
 * Stores one login session's token and profile fields in app-private shared preferences and reads
 * them back with defaults when unset, so logged-in status depends only on a non-blank saved token.
 */
package com.example.mazina_neurolink.network

import android.content.Context

class AuthSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("brainlink_auth", Context.MODE_PRIVATE)

    fun saveSession(accessToken: String, userId: String, email: String, name: String) {
        prefs.edit()
            .putString("access_token", accessToken)
            .putString("user_id", userId)
            .putString("email", email)
            .putString("name", name)
            .apply()
    }

    fun getAccessToken(): String = prefs.getString("access_token", "").orEmpty()

    /**
     * Unlike the other getters, a missing user id yields a fixed local id, including after
     * clear().
     */
    fun getUserId(): String = prefs.getString("user_id", null) ?: "android_local_user"

    fun getEmail(): String = prefs.getString("email", "").orEmpty()

    fun getName(): String = prefs.getString("name", "").orEmpty()

    fun isLoggedIn(): Boolean = getAccessToken().isNotBlank()

    fun clear() {
        prefs.edit().clear().apply()
    }
}
