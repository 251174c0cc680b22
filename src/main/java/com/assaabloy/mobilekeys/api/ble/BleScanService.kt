package com.assaabloy.mobilekeys.api.ble

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Build
import app.ble.AlarmScheduler
import app.ble.JobOwner
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil

/**
 * The service that scans for readers, in the foreground with the app's notification or, asked to scan
 * without one, in the background. The app's task being removed schedules its restart by alarm.
 */
internal class BleScanService : JobOwner() {

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        AlarmScheduler<BleScanService>().schedule(this)
    }

    companion object {

        @JvmStatic
        fun startScanning(context: Context) {
            AndroidComponentUtil.toggleComponent(context, BleScanService::class.java, true)
            context.startService(Intent(context, BleScanService::class.java).putExtra(JobOwner.stopExtra, true))
        }

        @JvmStatic
        fun startForegroundScanning(context: Context, notification: Notification) {
            AndroidComponentUtil.toggleComponent(context, BleScanService::class.java, true)
            val intent = Intent(context, BleScanService::class.java).putExtra(JobOwner.notificationExtra, notification)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        @JvmStatic
        fun stopScanning(context: Context) {
            JobOwner.stop(context)
        }
    }
}
