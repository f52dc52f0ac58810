/*
 * Immutable snapshot of what the main UI shows: navigation and login, connection status, signal
 * and headband readings, analysis collection progress, cabinet page, and diagnostics. Every field
 * has a default, so MainScreenState() describes the initial state: not connected and not logged
 * in.
 */
package com.example.mazina_neurolink.data.model

/**
 * Missing readings default to 0 for numbers and to a dash for hardwareVersion, hrvText and rrText.
 */
data class MainScreenState(

    // Навигация
    val currentScreen: AppScreen = AppScreen.WELCOME,
    val isLoggedIn: Boolean = false,
    val userName: String = "",

    // Подключение
    val isConnected: Boolean = false,
    val isScanning: Boolean = false,
    val connectionMessage: String = "Обруч не подключён",

    // Сигналы
    val signalValue: Int = 0,
    val signalLabel: String = "Нет сигнала",
    val attention: Int = 0,
    val meditation: Int = 0,

    // Обруч
    val batteryCapacity: Int = 0,
    val heartRate: Int = 0,
    val temperature: Float = 0f,
    val ap: Int = 0,
    val grind: Int = 0,
    val hardwareVersion: String = "—",
    val hrvText: String = "—",
    /** Сырой сигнал ЭЭГ; при отсутствии данных — 0 */
    val rawValue: Int = 0,
    /** Значения акселерометра с обруча при отсутствии данных — 0 */
    val gravityX: Int = 0,
    val gravityY: Int = 0,
    val gravityZ: Int = 0,
    val rrText: String = "—",

    // Сбор данных для анализа
    val isCollectingAnalysis: Boolean = false,
    val collectionSecondsElapsed: Int = 0,
    val collectedSamplesCount: Int = 0,

    // ЛК
    val cabinetUrl: String = "",
    val cabinetLoadFailed: Boolean = false,

    // Расширенная диагностика
    val statusText: String = "",
    val isHiddenModeEnabled: Boolean = false,
)
