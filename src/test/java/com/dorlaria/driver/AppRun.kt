package com.dorlaria.driver

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host here (Robolectric) and prints what each screen shows. Not a test:
 * surefire runs it only when named (see the README). With -Dapi it enters that address on the
 * setup screen, and with -Demail and -Dpassword it logs in and opens each screen of the bottom bar.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        network(up = true)
        val activity = launch()
        show("Início", screenText(activity))
        val api = System.getProperty("api") ?: return
        fill(activity, "Endereço da API (https://...)", api)
        click(activity, "Testar e salvar")
        waitUntil { !screenText(activity).contains("Testando") }
        show("API", screenText(activity))
        val email = System.getProperty("email") ?: return
        fill(activity, "E-mail", email)
        fill(activity, "Senha", System.getProperty("password").orEmpty())
        click(activity, "Entrar")
        waitUntil { !screenText(activity).contains("Entrando") }
        waitUntil { screenText(activity).contains("Entregas ativas") || screenText(activity).contains("Lembrar") }
        show("Login", screenText(activity))
        for (screen in listOf("Entregas", "Acerto", "Perfil")) {
            click(activity, screen)
            show(screen, screenText(activity))
        }
    }

    private fun show(title: String, text: String) = println("──── $title ────\n$text\n")
}
