package com.example.mazina_neurolink.ui.screens

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.mazina_neurolink.data.model.AppScreen
import com.example.mazina_neurolink.data.model.MainScreenState

/**
 * One plain screen per AppScreen. It keeps no state of its own but the four reset fields; every
 * action goes to the callbacks.
 */
@Composable
fun MainScreen(
    state: MainScreenState,
    registerName: String,
    registerPhone: String,
    registerEmail: String,
    registerPassword: String,
    registerPasswordConfirm: String,
    loginEmail: String,
    loginPassword: String,
    onRegisterNameChange: (String) -> Unit,
    onRegisterPhoneChange: (String) -> Unit,
    onRegisterEmailChange: (String) -> Unit,
    onRegisterPasswordChange: (String) -> Unit,
    onRegisterPasswordConfirmChange: (String) -> Unit,
    onLoginEmailChange: (String) -> Unit,
    onLoginPasswordChange: (String) -> Unit,
    onOpenRegister: () -> Unit,
    onOpenLogin: () -> Unit,
    onOpenWelcome: () -> Unit,
    onRegister: () -> Unit,
    onLogin: () -> Unit,
    onCheckPermissionsAndConnect: () -> Unit,
    onStopConnectionFlow: () -> Unit,
    onStartAnalysisCollection: () -> Unit,
    onFinishAnalysisCollectionAndUpload: () -> Unit,
    onLogoutToWelcome: () -> Unit,
    onFallbackToNativeConnectionScreen: (String) -> Unit,
    onCabinetTasksCompleted: () -> Unit,
    onCabinetSessionEndedNoReport: () -> Unit,
    onCabinetOpened: () -> Unit,
    onOpenPersonalCabinet: () -> Unit,
    onOpenResetPassword: () -> Unit,
    onRequestPasswordResetCode: (String) -> Unit,
    onConfirmPasswordReset: (String, String, String, String) -> Unit
) {
    if (state.currentScreen == AppScreen.CABINET) {
        CabinetScreen(
            url = state.cabinetUrl,
            onCabinetOpened = onCabinetOpened,
            onFallbackToNativeConnectionScreen = onFallbackToNativeConnectionScreen,
            onCabinetTasksCompleted = onCabinetTasksCompleted,
            onCabinetSessionEndedNoReport = onCabinetSessionEndedNoReport
        )
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        when (state.currentScreen) {
            AppScreen.WELCOME -> {
                Text("Mazina NeuroLink", style = MaterialTheme.typography.headlineMedium)
                Text("Добро пожаловать! Войдите или зарегистрируйтесь, чтобы подключить обруч.")
                Button(onClick = onOpenLogin, modifier = Modifier.fillMaxWidth()) { Text("Войти") }
                Button(onClick = onOpenRegister, modifier = Modifier.fillMaxWidth()) { Text("Регистрация") }
                TextButton(onClick = onOpenResetPassword) { Text("Забыли пароль?") }
            }
            AppScreen.LOGIN -> {
                Text("Вход", style = MaterialTheme.typography.headlineMedium)
                Field("Email", loginEmail, onLoginEmailChange)
                Field("Пароль", loginPassword, onLoginPasswordChange, password = true)
                Button(onClick = onLogin, modifier = Modifier.fillMaxWidth()) { Text("Войти в аккаунт") }
                TextButton(onClick = onOpenResetPassword) { Text("Забыли пароль?") }
                TextButton(onClick = onOpenWelcome) { Text("Назад") }
            }
            AppScreen.REGISTER -> {
                Text("Регистрация", style = MaterialTheme.typography.headlineMedium)
                Field("Имя", registerName, onRegisterNameChange)
                Field("Телефон", registerPhone, onRegisterPhoneChange)
                Field("Email", registerEmail, onRegisterEmailChange)
                Field("Пароль", registerPassword, onRegisterPasswordChange, password = true)
                Field("Повторите пароль", registerPasswordConfirm, onRegisterPasswordConfirmChange, password = true)
                Button(onClick = onRegister, modifier = Modifier.fillMaxWidth()) { Text("Зарегистрироваться") }
                TextButton(onClick = onOpenWelcome) { Text("Назад") }
            }
            AppScreen.RESET_PASSWORD -> {
                var email by remember { mutableStateOf("") }
                var code by remember { mutableStateOf("") }
                var newPassword by remember { mutableStateOf("") }
                var confirmPassword by remember { mutableStateOf("") }
                Text("Сброс пароля", style = MaterialTheme.typography.headlineMedium)
                Field("Email", email, { email = it })
                Button(onClick = { onRequestPasswordResetCode(email) }, modifier = Modifier.fillMaxWidth()) { Text("Получить код") }
                Field("Код из письма", code, { code = it })
                Field("Новый пароль", newPassword, { newPassword = it }, password = true)
                Field("Повторите новый пароль", confirmPassword, { confirmPassword = it }, password = true)
                Button(
                    onClick = { onConfirmPasswordReset(email, code, newPassword, confirmPassword) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Сменить пароль") }
                TextButton(onClick = onOpenLogin) { Text("Ко входу") }
                TextButton(onClick = onOpenWelcome) { Text("Назад") }
            }
            AppScreen.CONNECTION -> ConnectionScreen(
                state, onCheckPermissionsAndConnect, onStopConnectionFlow, onStartAnalysisCollection,
                onFinishAnalysisCollectionAndUpload, onOpenPersonalCabinet, onLogoutToWelcome
            )
            AppScreen.CABINET -> Unit
        }
        if (state.statusText.isNotEmpty()) {
            Text(state.statusText, color = MaterialTheme.colorScheme.primary)
        }
    }
}

@Composable
private fun Field(label: String, value: String, onValueChange: (String) -> Unit, password: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun ConnectionScreen(
    state: MainScreenState,
    onCheckPermissionsAndConnect: () -> Unit,
    onStopConnectionFlow: () -> Unit,
    onStartAnalysisCollection: () -> Unit,
    onFinishAnalysisCollectionAndUpload: () -> Unit,
    onOpenPersonalCabinet: () -> Unit,
    onLogoutToWelcome: () -> Unit
) {
    Text("Здравствуйте, ${state.userName}", style = MaterialTheme.typography.headlineSmall)
    Text(state.connectionMessage)
    if (state.isConnected || state.isScanning) {
        Button(onClick = onStopConnectionFlow, modifier = Modifier.fillMaxWidth()) { Text("Остановить") }
    } else {
        Button(onClick = onCheckPermissionsAndConnect, modifier = Modifier.fillMaxWidth()) { Text("Подключить обруч") }
    }
    Text("Сигнал: ${state.signalValue} (${state.signalLabel})")
    Text("Внимание: ${state.attention}")
    Text("Медитация: ${state.meditation}")
    Text("Заряд: ${state.batteryCapacity}%")
    if (state.isHiddenModeEnabled) {
        Text("Пульс: ${state.heartRate}")
        Text("Температура: ${state.temperature}")
        Text("AP: ${state.ap}")
        Text("Grind: ${state.grind}")
        Text("Версия обруча: ${state.hardwareVersion}")
        Text("HRV: ${state.hrvText}")
        Text("Raw: ${state.rawValue}")
        Text("Гравитация: X ${state.gravityX}, Y ${state.gravityY}, Z ${state.gravityZ}")
        Text("RR: ${state.rrText}")
    }
    if (state.isCollectingAnalysis) {
        Text("Сбор данных: ${state.collectionSecondsElapsed} с, ${state.collectedSamplesCount} измерений")
        Button(onClick = onFinishAnalysisCollectionAndUpload, modifier = Modifier.fillMaxWidth()) { Text("Завершить и отправить") }
    } else {
        Button(onClick = onStartAnalysisCollection, modifier = Modifier.fillMaxWidth()) { Text("Начать анализ") }
    }
    Button(onClick = onOpenPersonalCabinet, modifier = Modifier.fillMaxWidth()) { Text("Личный кабинет") }
    TextButton(onClick = onLogoutToWelcome) { Text("Выйти") }
}

/**
 * The cabinet page in a WebView. Its JavaScript calls Android.tasksCompleted() and
 * Android.sessionEndedNoReport(); those arrive off the main thread and are posted to it.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun CabinetScreen(
    url: String,
    onCabinetOpened: () -> Unit,
    onFallbackToNativeConnectionScreen: (String) -> Unit,
    onCabinetTasksCompleted: () -> Unit,
    onCabinetSessionEndedNoReport: () -> Unit
) {
    val opened by rememberUpdatedState(onCabinetOpened)
    val fallback by rememberUpdatedState(onFallbackToNativeConnectionScreen)
    val tasksCompleted by rememberUpdatedState(onCabinetTasksCompleted)
    val sessionEnded by rememberUpdatedState(onCabinetSessionEndedNoReport)
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                addJavascriptInterface(object {
                    @JavascriptInterface
                    fun tasksCompleted() {
                        post { tasksCompleted() }
                    }

                    @JavascriptInterface
                    fun sessionEndedNoReport() {
                        post { sessionEnded() }
                    }
                }, "Android")
                webViewClient = object : WebViewClient() {
                    private var failed = false

                    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                        failed = false
                    }

                    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                        if (request.isForMainFrame) {
                            failed = true
                            fallback("Не удалось открыть кабинет: ${error.description}")
                        }
                    }

                    override fun onPageFinished(view: WebView, url: String?) {
                        if (!failed) opened()
                    }
                }
                loadUrl(url)
            }
        }
    )
}
