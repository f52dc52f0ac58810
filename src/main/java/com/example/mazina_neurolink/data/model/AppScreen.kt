/*
 * Screens the app can show; MainScreenState.currentScreen defaults to WELCOME.
 */
package com.example.mazina_neurolink.data.model

enum class AppScreen {
    WELCOME,
    LOGIN,
    REGISTER,
    RESET_PASSWORD,
    CONNECTION,
    CABINET
}
