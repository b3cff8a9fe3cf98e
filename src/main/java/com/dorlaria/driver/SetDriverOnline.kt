/*
 * Requests an online or offline status change from the backend and re-renders the current screen
 * whether the backend accepts or rejects it. Recoverable thrown network failures queue the change,
 * and other thrown failures go to the authenticated failure handler.
 */
package com.dorlaria.driver

internal suspend fun MainActivity.setDriverOnline(authorization: String, online: Boolean) {
    runCatching {
        ApiClient.api.driverStatus(
            authorization = authorization,
            body = DriverStatusReq(online = online)
        )
    }.onSuccess { payload ->
        if (payload.success) {
            // Passes the requested state together with the status the backend returned; offline
            // mode is cleared only after a successful reply.
            applyLocalDriverStatus(online = online, backendAllowed = payload.status)
            offlineMode = false
            toast(if (online) "Você está online." else "Você está offline.")
            renderCurrentScreen()
        } else {
            toast(payload.error ?: "Não foi possível alterar o status.")
            renderCurrentScreen()
        }
    }.onFailure {
        if (isRecoverableNetworkFailure(it)) {
            queueDriverStatusChange(online)
        } else {
            handleAuthenticatedFailure(it, "Erro ao alterar o status.")
        }
    }
}
