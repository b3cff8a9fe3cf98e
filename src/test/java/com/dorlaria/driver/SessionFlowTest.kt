/*
 * Walks the start, API setup, login, profile and logout flows of MainActivity against a FakeApi.
 * Which screen opens depends on saved state, so tests set ApiConfig and the session preferences
 * before launch and read them back afterwards. Login is checked through the stored token, the
 * Authorization header of later calls, the remembered credentials and the jobs in JobScheduler.
 * Failures are checked by toasts, dialogs and screen text. When input is refused locally, the
 * tests also confirm that no request was sent.
 */
package com.dorlaria.driver

import android.app.job.JobScheduler
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 12, 1, 2 and 9: start, API setup, login, profile and logout. */
@RunWith(RobolectricTestRunner::class)
class SessionFlowTest {
    private val api = FakeApi()

    @After
    fun stop() = api.server.shutdown()

    @Test
    fun startOpensSetupThenLoginThenHomeByWhatIsSaved() {
        // Each launch builds a new activity from what is saved at that moment: no address shows
        // setup, an address shows login, and a session shows home.
        assertTrue(screenText(launch()).contains("Testar e salvar"))
        ApiConfig.save(app, api.url)
        assertTrue(screenText(launch()).contains("Lembrar"))
        savedSession(api)
        assertTrue(screenText(launch()).contains("Olá, Carlos"))
        // The open_notifications extra is expected to open the notifications screen at once.
        val fromNotification = Intent(app, MainActivity::class.java).putExtra("open_notifications", true)
        assertTrue(screenText(launch(fromNotification)).contains("Notificações (0 não lidas)"))
    }

    @Test
    fun setupTestsTheAddressSavesItAndOpensLogin() {
        // system/status is the only call that setup makes to test the address.
        api.reply("system/status", """{"success":true,"system":"Sabor Delivery","api_version":"1.4"}""")
        val activity = launch()
        // The typed address ends in api.php and is expected to be saved without it, as the bare
        // base url.
        fill(activity, "Endereço da API (https://...)", api.url + "api.php")
        click(activity, "Testar e salvar")
        waitUntil { screenText(activity).contains("Entrar") }
        assertEquals(api.url, ApiConfig.getBaseUrl(app))
        assertEquals(listOf("system/status"), api.routes())
    }

    @Test
    fun setupRefusesAPlainHttpAddressBeforeAnyCall() {
        val activity = launch()
        // The address points at the test server, but it is refused before any call and nothing is
        // saved.
        fill(activity, "Endereço da API (https://...)", "http://localhost:${api.server.port}/")
        click(activity, "Testar e salvar")
        assertTrue(screenText(activity).contains("Use um endereço HTTPS válido."))
        assertFalse(ApiConfig.isConfigured(app))
        assertEquals(0, api.requests.size)
    }

    @Test
    fun loginStoresTheSessionAndRemembersTheCredentials() {
        ApiConfig.save(app, api.url)
        api.reply("auth/login", """{"success":true,"access_token":"abc","driver":{"id":1,"name":"Carlos"}}""")
        api.sync()
        val activity = launch()
        fill(activity, "E-mail", "c@sabor.test")
        fill(activity, "Senha", "segredo")
        // Ticking Lembrar asks the app to remember the credentials.
        click(activity, "Lembrar")
        click(activity, "Entrar")
        waitUntil { screenText(activity).contains("Olá, Carlos") }
        assertEquals("abc", session().getString("access_token", null))
        val jobs = app.getSystemService(JobScheduler::class.java).allPendingJobs
        // A successful login is expected to schedule the periodic offline-sync job.
        assertTrue(jobs.any { it.id == OfflineSyncScheduler.PERIODIC_JOB_ID && it.isPeriodic })
        waitUntil { api.routes().contains("driver/deliveries") }
        // The most recent request carries the new token as a Bearer header.
        assertEquals("Bearer abc", api.requests.last().getHeader("Authorization"))

        // Removing only the token brings back the login screen, where the remembered e-mail should
        // already be filled in.
        session().edit().remove("access_token").apply()
        val next = launch()
        assertTrue(screenText(next).contains("c@sabor.test"))
        // Tapping Lembrar again unticks it, and the login that follows is expected to erase the
        // stored credentials.
        click(next, "Lembrar")
        click(next, "Entrar")
        waitUntil { SecureCredentials.load(app) == null }
    }

    @Test
    fun loginShowsTheServersRefusalAndRefusesBlankFields() {
        ApiConfig.save(app, api.url)
        api.reply("auth/login", """{"success":false,"error":"E-mail ou senha inválidos."}""", 401)
        val activity = launch()
        // With both fields blank the tap only shows a toast, and nothing is sent.
        click(activity, "Entrar")
        assertEquals("Informe e-mail e senha.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, api.requests.size)
        fill(activity, "E-mail", "c@sabor.test")
        fill(activity, "Senha", "errada")
        click(activity, "Entrar")
        // On a 401 the server's own error text is shown and no token is stored.
        waitUntil { ShadowToast.getTextOfLatestToast() == "E-mail ou senha inválidos." }
        assertNull(session().getString("access_token", null))
    }

    @Test
    fun anAddressThatDoesNotAnswerOffersToReconfigureTheApi() {
        ApiConfig.save(app, api.url)
        // With the address saved but the server stopped, the failed login should offer a
        // reconfigure dialog. Its positive button leads back to setup.
        api.server.shutdown()
        val activity = launch()
        fill(activity, "E-mail", "c@sabor.test")
        fill(activity, "Senha", "segredo")
        click(activity, "Entrar")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(screenText(activity).contains("Reconfigurar API"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { screenText(activity).contains("Testar e salvar") }
    }

    @Test
    fun profileShowsTheDriverAndLogoutEndsTheSession() {
        savedSession(api)
        api.sync()
        api.reply("auth/logout", """{"success":true}""")
        val activity = launch()
        // driver/me supplies the e-mail shown on the profile.
        waitUntil { api.routes().contains("driver/me") }
        click(activity, "Perfil")
        waitUntil { screenText(activity).contains("E-mail: c@sabor.test") }
        assertTrue(screenText(activity).contains("API: ${api.url}"))
        // The profile also shows the saved address and a version label.
        assertTrue(screenText(activity).contains("Versão 1.4.0"))
        // Logout is expected to call auth/logout, clear the token and return to login.
        click(activity, "Sair")
        waitUntil { screenText(activity).contains("Lembrar") }
        assertTrue(api.routes().contains("auth/logout"))
        assertNull(session().getString("access_token", null))
    }

    @Test
    fun anExpiredSessionReturnsToLogin() {
        savedSession(api)
        // Every sync route answers 401, which the app is expected to treat as an expired session:
        // it shows the message and clears the token.
        listOf("driver/me", "driver/deliveries", "driver/settlements/open", "driver/settlements/history").forEach {
            api.reply(it, """{"success":false,"error":"Sessão inválida."}""", 401)
        }
        val activity = launch()
        waitUntil { screenText(activity).contains("Sessão expirada. Entre novamente.") }
        assertNull(session().getString("access_token", null))
    }
}
