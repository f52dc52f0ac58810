/*
 * Runs Compose UI tests of MainActivity's account flows (register, login, password reset and
 * logout) against TestBackend. They drive the screens through visible labels and also call
 * activity methods directly. Status text is the result signal: an empty status means the server
 * accepted the request, and expectStatus waits for it. Each registration uses a random email, so
 * accounts never collide in the shared backend. AuthSessionStore is read separately to check what
 * was saved.
 */
package com.example.mazina_neurolink

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elririo.bluetoothconnect.waitFor
import com.example.mazina_neurolink.data.model.AppScreen
import com.example.mazina_neurolink.network.AuthSessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.util.UUID

@RunWith(AndroidJUnit4::class)
class AccountsTest {
    init {
        // Touching the server in init creates it when the test class is built, before the rule
        // launches the activity.
        TestBackend.server
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val activity get() = compose.activity
    /**
     * A new store is built on every access, so each check reads the saved session as it is at that
     * moment.
     */
    private val store get() = AuthSessionStore(ApplicationProvider.getApplicationContext<Context>())

    /**
     * Scrolling first lets the test reach fields and buttons below the visible part of a form.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    private fun newEmail() = "user-${UUID.randomUUID()}@example.com"

    private fun register(email: String, password: String = "secret1", confirm: String = password) {
        click("Регистрация")
        type("Имя", "Анна")
        type("Телефон", "+70000000000")
        type("Email", email)
        type("Пароль", password)
        type("Повторите пароль", confirm)
        click("Зарегистрироваться")
    }

    /** An account made through the register screen, then logged out of. */
    private fun registeredThenLoggedOut(password: String = "secret1"): String {
        val email = newEmail()
        register(email, password)
        // An empty status means the registration succeeded.
        expectStatus("")
        activity.runOnUiThread { activity.logoutToWelcome() }
        compose.waitForIdle()
        return email
    }

    /** Waits for the server's answer to show in the status line. */
    private fun expectStatus(expected: String) {
        // runCatching swallows a waitFor timeout, so a failure shows up as assertEquals comparing
        // the expected and actual status.
        runCatching { waitFor { activity.statusText == expected } }
        assertEquals(expected, activity.statusText)
        compose.waitForIdle()
    }

    @Test
    fun welcomeScreenOpensLoginRegisterAndResetAndBack() {
        compose.onNodeWithText("Добро пожаловать", substring = true).assertExists()
        click("Войти")
        compose.onNodeWithText("Войти в аккаунт").assertExists()
        click("Назад")
        click("Регистрация")
        compose.onNodeWithText("Зарегистрироваться").assertExists()
        click("Назад")
        click("Забыли пароль?")
        compose.onNodeWithText("Получить код").assertExists()
        click("Назад")
        assertEquals(AppScreen.WELCOME, activity.currentScreen)
    }

    @Test
    fun savedLoginOpensTheConnectionScreenAtStart() {
        // The session is saved before a separate launch, so that activity starts already logged
        // in.
        store.saveSession("token", "7", "anna@example.com", "Анна")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity {
                assertEquals(AppScreen.CONNECTION, it.currentScreen)
                assertEquals("Анна", it.userName)
                assertTrue(it.isLoggedIn)
            }
        }
    }

    @Test
    fun registerRefusesBlankFieldsAndDifferentPasswordsWithoutARequest() {
        click("Регистрация")
        click("Зарегистрироваться")
        // These checks happen before any request, so the status is set synchronously and no wait
        // is needed.
        assertEquals("Заполните имя, email и пароль", activity.statusText)
        compose.onNodeWithText("Заполните имя, email и пароль").assertExists()

        type("Имя", "Анна")
        type("Email", newEmail())
        type("Пароль", "secret1")
        type("Повторите пароль", "secret2")
        click("Зарегистрироваться")
        assertEquals("Пароли не совпадают", activity.statusText)
        assertFalse(store.isLoggedIn())
    }

    @Test
    fun registerSavesTheSessionAndOpensTheConnectionScreen() {
        val email = newEmail()
        register(email)
        expectStatus("")
        assertEquals(AppScreen.CONNECTION, activity.currentScreen)
        assertTrue(activity.isLoggedIn)
        assertEquals("Анна", activity.userName)
        assertEquals(email, store.getEmail())
        assertEquals("Анна", store.getName())
        assertTrue(store.getAccessToken().isNotBlank())
        compose.onNodeWithText("Здравствуйте, Анна").assertExists()
    }

    @Test
    fun registerWithATakenEmailShowsTheServersDetail() {
        registeredThenLoggedOut()
        click("Регистрация")
        // Submitting with no new typing relies on the register form keeping the values entered
        // before logout, so the same email is sent again.
        click("Зарегистрироваться")
        expectStatus("Пользователь с таким email уже зарегистрирован")
        assertEquals(AppScreen.REGISTER, activity.currentScreen)
    }

    @Test
    fun loginRefusesBlankFieldsAndAWrongPasswordThenLogsIn() {
        val email = registeredThenLoggedOut()
        click("Войти")
        click("Войти в аккаунт")
        assertEquals("Введите email и пароль", activity.statusText)
        type("Email", email)
        type("Пароль", "wrong")
        click("Войти в аккаунт")
        expectStatus("Неверный email или пароль")
        assertFalse(store.isLoggedIn())

        // Set directly, because typing again would add to the wrong password already in the field.
        activity.loginPassword = "secret1"
        click("Войти в аккаунт")
        expectStatus("")
        assertEquals(AppScreen.CONNECTION, activity.currentScreen)
        assertEquals(email, store.getEmail())
    }

    @Test
    fun passwordResetChangesThePassword() {
        val email = registeredThenLoggedOut("oldpass")
        click("Забыли пароль?")
        type("Email", email)
        click("Получить код")
        expectStatus("Код отправлен на $email")

        // Chooses a code that is certain to differ from the one the backend issued.
        type("Код из письма", "000000".takeIf { it != TestBackend.lastResetCode(email) } ?: "111111")
        type("Новый пароль", "newpass")
        type("Повторите новый пароль", "other")
        click("Сменить пароль")
        // The password mismatch is caught locally, before the code is sent.
        assertEquals("Пароли не совпадают", activity.statusText)

        activity.runOnUiThread { activity.confirmPasswordReset(email, "x", "newpass", "newpass") }
        expectStatus("Неверный или устаревший код")

        // The real code is read from TestBackend and passed straight to confirmPasswordReset.
        activity.runOnUiThread { activity.confirmPasswordReset(email, TestBackend.lastResetCode(email), "newpass", "newpass") }
        expectStatus("Пароль изменён, войдите с новым паролем")
        assertEquals(AppScreen.LOGIN, activity.currentScreen)

        activity.loginEmail = email
        activity.loginPassword = "oldpass"
        activity.runOnUiThread { activity.loginUser() }
        // After the reset the old password is refused and only the new one logs in.
        expectStatus("Неверный email или пароль")
        activity.loginPassword = "newpass"
        activity.runOnUiThread { activity.loginUser() }
        expectStatus("")
        assertEquals(AppScreen.CONNECTION, activity.currentScreen)
    }

    @Test
    fun logoutClearsTheSessionAndShowsTheWelcomeScreen() {
        register(newEmail())
        expectStatus("")
        click("Выйти")
        assertEquals(AppScreen.WELCOME, activity.currentScreen)
        assertFalse(activity.isLoggedIn)
        assertFalse(store.isLoggedIn())
        // No greeting node should remain after logout.
        assertEquals(0, compose.onAllNodesWithText("Здравствуйте", substring = true).fetchSemanticsNodes().size)
    }
}
