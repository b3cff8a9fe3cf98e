/*
 * Validates a candidate API address with a health check and saves it only when the check reports
 * success. After saving, it reinitializes the client and opens the login screen. The status label
 * shows the result of each outcome, with fallback text for missing fields.
 */
package com.dorlaria.driver

import android.widget.TextView
import com.google.android.material.button.MaterialButton

internal suspend fun MainActivity.testApiSetupAndSave(
    saveButton: MaterialButton,
    normalized: String,
    testStatus: TextView,
) {
    runCatching { ApiClient.test(normalized) }
        .onSuccess { health ->
            if (health.success) {
                ApiConfig.save(this, normalized)
                ApiClient.initialize(this, true)
                testStatus.text = "API válida • ${health.system ?: "Sabor Delivery"} • versão ${health.apiVersion ?: "1.0"}"
                testStatus.setTextColor(green)
                toast("Servidor configurado com sucesso.")
                showLogin()
            } else {
                testStatus.text = health.error ?: "O endereço respondeu, mas não confirmou uma API válida do Sabor Delivery."
                testStatus.setTextColor(red)
            }
        }
        .onFailure {
            testStatus.text = "Não foi possível validar a API nesse endereço."
            testStatus.setTextColor(red)
        }
    // Runs after every outcome and re-enables the save button and restores its label once the test
    // has finished.
    saveButton.isEnabled = true
    saveButton.text = "Testar e salvar"
}
