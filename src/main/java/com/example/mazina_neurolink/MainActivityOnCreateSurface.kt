/*
 * Bridges MainActivity and the Compose UI: each time Content composes, it copies the activity's
 * current values into a MainScreenState snapshot and separate form-field strings, then passes them
 * to MainScreen. User actions come back through lambdas that either assign activity properties
 * directly or call activity methods. The screen shows such a change only on a later composition,
 * when Content reads the activity again. The class keeps no state of its own; every value it shows
 * lives on the activity.
 */
package com.example.mazina_neurolink

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.mazina_neurolink.data.model.AppScreen
import com.example.mazina_neurolink.data.model.MainScreenState
import com.example.mazina_neurolink.ui.screens.MainScreen

/**
 * Holds only the activity reference, which all reads and callbacks go through, so one instance
 * serves any number of compositions of the same activity.
 */
internal class MainActivityOnCreateSurface(private val activity: MainActivity) {
        /**
         * Must run inside a composition; each run reads every activity field again, so nothing
         * here is cached except the callback lambdas.
         */
        @Composable
        fun Content() {
            // Surface supplies the Material background and content color for the whole app screen
            // tree beneath it.
            Surface {
                    // Built fresh and not remembered, so it always holds the activity's values as
                    // of this composition; isHiddenModeEnabled comes from a method call, evaluated
                    // once per composition like the fields.
                    val state = MainScreenState(
                        currentScreen = activity.currentScreen,
                        isLoggedIn = activity.isLoggedIn,
                        userName = activity.userName,
                        isConnected = activity.isConnected,
                        isScanning = activity.isScanning,
                        connectionMessage = activity.connectionMessage,
                        signalValue = activity.signalValue,
                        signalLabel = activity.signalLabel,
                        attention = activity.attention,
                        meditation = activity.meditation,
                        batteryCapacity = activity.batteryCapacity,
                        heartRate = activity.heartRate,
                        temperature = activity.temperature,
                        ap = activity.ap,
                        grind = activity.grind,
                        hardwareVersion = activity.hardwareVersion,
                        hrvText = activity.hrvText,
                        rawValue = activity.rawValue,
                        gravityX = activity.gravityX,
                        gravityY = activity.gravityY,
                        gravityZ = activity.gravityZ,
                        rrText = activity.rrText,
                        isCollectingAnalysis = activity.isCollectingAnalysis,
                        collectionSecondsElapsed = activity.collectionSecondsElapsed,
                        collectedSamplesCount = activity.collectedSamplesCount,
                        cabinetUrl = activity.cabinetUrl,
                        cabinetLoadFailed = activity.cabinetLoadFailed,
                        statusText = activity.statusText,
                        isHiddenModeEnabled = activity.hiddenModeHelper.isEnabled()
                    )
                    // The register and login form texts go to MainScreen as separate arguments
                    // rather than inside MainScreenState, each paired with its own change callback
                    // below.
                    val registerName = activity.registerName
                    val registerPhone = activity.registerPhone
                    val registerEmail = activity.registerEmail
                    val registerPassword = activity.registerPassword
                    val registerPasswordConfirm = activity.registerPasswordConfirm
                    val loginEmail = activity.loginEmail
                    val loginPassword = activity.loginPassword
                    // Keying remember on activity creates each lambda once per activity instance,
                    // so MainScreen gets the same callback objects on every recomposition; only a
                    // different activity would produce new ones. Each field callback assigns the
                    // typed text straight to the matching activity property.
                    val onRegisterNameChange = remember(activity) { { value: String -> activity.registerName = value } }
                    val onRegisterPhoneChange = remember(activity) { { value: String -> activity.registerPhone = value } }
                    val onRegisterEmailChange = remember(activity) { { value: String -> activity.registerEmail = value } }
                    val onRegisterPasswordChange = remember(activity) { { value: String -> activity.registerPassword = value } }
                    val onRegisterPasswordConfirmChange = remember(activity) { { value: String -> activity.registerPasswordConfirm = value } }
                    val onLoginEmailChange = remember(activity) { { value: String -> activity.loginEmail = value } }
                    val onLoginPasswordChange = remember(activity) { { value: String -> activity.loginPassword = value } }
                    // statusText is cleared before the screen switch so a message left from the
                    // previous screen does not appear on the register screen; the login, welcome
                    // and reset-password callbacks follow the same order.
                    val onOpenRegister = remember(activity) { { activity.statusText = ""; activity.currentScreen = AppScreen.REGISTER } }
                    val onOpenLogin = remember(activity) { { activity.statusText = ""; activity.currentScreen = AppScreen.LOGIN } }
                    val onOpenWelcome = remember(activity) { { activity.statusText = ""; activity.currentScreen = AppScreen.WELCOME } }
                    // Takes no arguments, so the UI passes no form values here; registerUser and
                    // loginUser receive nothing from this class beyond the field values already
                    // written back by the change callbacks.
                    val onRegister = remember(activity) { { activity.registerUser() } }
                    val onLogin = remember(activity) { { activity.loginUser() } }
                    // Connection start, stop, analysis collection and logout are forwarded to the
                    // activity unchanged; this class adds no checks or ordering of its own around
                    // them.
                    val onCheckPermissionsAndConnect = remember(activity) { { activity.checkPermissionsAndConnect() } }
                    val onStopConnectionFlow = remember(activity) { { activity.stopConnectionFlow() } }
                    val onStartAnalysisCollection = remember(activity) { { activity.startAnalysisCollection() } }
                    val onFinishAnalysisCollectionAndUpload = remember(activity) { { activity.finishAnalysisCollectionAndUpload() } }
                    val onLogoutToWelcome = remember(activity) { { activity.logoutToWelcome() } }
                    // The only connection callback that carries data: the UI supplies the message
                    // string, passed as is to fallbackToNativeConnectionScreen.
                    val onFallbackToNativeConnectionScreen = remember(activity) { { message: String -> activity.fallbackToNativeConnectionScreen(message) } }
                    val onCabinetTasksCompleted = remember(activity) { { activity.onCabinetTasksCompleted() } }
                    val onCabinetSessionEndedNoReport = remember(activity) { { activity.onCabinetSessionEndedNoReport() } }
                    // cabinetLoadFailed is reset to false before currentScreen becomes CABINET, so
                    // a failure flag from an earlier attempt does not carry into the cabinet
                    // screen that just opened.
                    val onCabinetOpened = remember(activity) { { activity.cabinetLoadFailed = false; activity.currentScreen = AppScreen.CABINET } }
                    val onOpenPersonalCabinet = remember(activity) { { activity.openPersonalCabinet() } }
                    val onOpenResetPassword = remember(activity) { { activity.statusText = ""; activity.currentScreen = AppScreen.RESET_PASSWORD } }
                    // The email comes from the reset screen's own argument, not from loginEmail or
                    // registerEmail on the activity.
                    val onRequestPasswordResetCode = remember(activity) { { email: String -> activity.requestPasswordResetCode(email) } }
                    // All four strings are forwarded in the same order to confirmPasswordReset;
                    // comparing or validating them is left to the activity.
                    val onConfirmPasswordReset = remember(activity) { { email: String, code: String, newPassword: String, confirmPassword: String ->
                        activity.confirmPasswordReset(email, code, newPassword, confirmPassword)
                    } }
                    // Every argument is passed by name, so reordering parameters in MainScreen
                    // cannot silently swap the many String and callback values.
                    MainScreen(
                        state = state,
                        registerName = registerName,
                        registerPhone = registerPhone,
                        registerEmail = registerEmail,
                        registerPassword = registerPassword,
                        registerPasswordConfirm = registerPasswordConfirm,
                        loginEmail = loginEmail,
                        loginPassword = loginPassword,
                        onRegisterNameChange = onRegisterNameChange,
                        onRegisterPhoneChange = onRegisterPhoneChange,
                        onRegisterEmailChange = onRegisterEmailChange,
                        onRegisterPasswordChange = onRegisterPasswordChange,
                        onRegisterPasswordConfirmChange = onRegisterPasswordConfirmChange,
                        onLoginEmailChange = onLoginEmailChange,
                        onLoginPasswordChange = onLoginPasswordChange,
                        onOpenRegister = onOpenRegister,
                        onOpenLogin = onOpenLogin,
                        onOpenWelcome = onOpenWelcome,
                        onRegister = onRegister,
                        onLogin = onLogin,
                        onCheckPermissionsAndConnect = onCheckPermissionsAndConnect,
                        onStopConnectionFlow = onStopConnectionFlow,
                        onStartAnalysisCollection = onStartAnalysisCollection,
                        onFinishAnalysisCollectionAndUpload = onFinishAnalysisCollectionAndUpload,
                        onLogoutToWelcome = onLogoutToWelcome,
                        onFallbackToNativeConnectionScreen = onFallbackToNativeConnectionScreen,
                        onCabinetTasksCompleted = onCabinetTasksCompleted,
                        onCabinetSessionEndedNoReport = onCabinetSessionEndedNoReport,
                        onCabinetOpened = onCabinetOpened,
                        onOpenPersonalCabinet = onOpenPersonalCabinet,
                        onOpenResetPassword = onOpenResetPassword,
                        onRequestPasswordResetCode = onRequestPasswordResetCode,
                        onConfirmPasswordReset = onConfirmPasswordReset
                    )
            }
        }
    }
