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
        submit(context, job(context, ONE_OFF_JOB_ID))
    }

    fun schedulePeriodic(context: Context) {
        submit(context, job(context, PERIODIC_JOB_ID).setPeriodic(PERIODIC_INTERVAL_MS))
    }

    private fun job(context: Context, id: Int): JobInfo.Builder =
        JobInfo.Builder(id, ComponentName(context, OfflineSyncJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)

    private fun submit(context: Context, job: JobInfo.Builder) {
        context.getSystemService(JobScheduler::class.java)?.schedule(job.build())
    }
}
