/*
 * Runs offline sync as a JobScheduler job. It initializes the API client, reads the saved access
 * token, sends the queued offline actions, then polls background events. The one-off job
 * reschedules itself while actions are still pending. The work runs in an IO coroutine, so
 * onStartJob returns true and jobFinished marks the end of the work.
 */
package com.dorlaria.driver

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class OfflineSyncJobService : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var runningJob: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // If initialization throws, returning false tells the system that no work is running for
        // this job.
        runCatching { ApiClient.initialize(this) }.getOrElse { return false }
        runningJob = scope.launch {
            val authenticatedToken = getSharedPreferences("sabor_driver_session", MODE_PRIVATE)
                .getString("access_token", null)
            // Without a token, the job finishes without asking for a retry.
            if (authenticatedToken.isNullOrBlank()) {
                jobFinished(params, false)
                return@launch
            }
            val bearerToken = "Bearer $authenticatedToken"
            val syncResult = OfflineActionStore.sync(
                context = this@OfflineSyncJobService,
                authorization = bearerToken
            )
            // Polling runs after the sync call whatever that call reports.
            BackgroundEventSync.poll(
                context = this@OfflineSyncJobService,
                authorization = bearerToken
            )
            // reschedule while actions are still pending
            if (params.jobId == OfflineSyncScheduler.ONE_OFF_JOB_ID && syncResult.remaining > 0) {
                OfflineSyncScheduler.schedule(this@OfflineSyncJobService)
            }
            // The job never asks for a system retry; pending work is handled by the fresh one-off
            // schedule above.
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        runningJob?.cancel()
        // Returning true asks the system to run the interrupted job again later.
        return true
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
