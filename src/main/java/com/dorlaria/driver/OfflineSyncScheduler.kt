package com.dorlaria.driver

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

/**
 * Schedules OfflineSyncJobService: a one-off job whenever an action is queued (the job schedules
 * it again while actions remain) and a periodic job started at login.
 */
object OfflineSyncScheduler {
    const val ONE_OFF_JOB_ID = 13001
    const val PERIODIC_JOB_ID = 13002
    private const val PERIODIC_INTERVAL_MS = 15 * 60_000L

    fun schedule(context: Context) {
        scheduler(context)?.schedule(
            JobInfo.Builder(ONE_OFF_JOB_ID, ComponentName(context, OfflineSyncJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
        )
    }

    fun schedulePeriodic(context: Context) {
        scheduler(context)?.schedule(
            JobInfo.Builder(PERIODIC_JOB_ID, ComponentName(context, OfflineSyncJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(PERIODIC_INTERVAL_MS)
                .build()
        )
    }

    private fun scheduler(context: Context): JobScheduler? =
        context.getSystemService(JobScheduler::class.java)
}
