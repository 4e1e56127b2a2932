package com.dalvevel.templecast.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.dalvevel.templecast.state.Broadcaster
import com.dalvevel.templecast.state.CastRuntime

/**
 * Foreground service of the media-projection type that holds the user's screen-capture consent
 * while the screen is shared. It stores the consent and starts the stream through [Broadcaster].
 */
class ProjectionService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The projection may only be used once the service runs in the foreground.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), TYPE)
        val code = intent?.getIntExtra(EXTRA_CODE, 0) ?: 0
        val data = intent?.let { IntentCompat.getParcelableExtra(it, EXTRA_DATA, Intent::class.java) }
        if (data == null) { stopSelf(); return START_NOT_STICKY }
        CastRuntime.setProjectionResult(code to data)
        Broadcaster.start(this, code, data)
        return START_NOT_STICKY
    }

    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm?.createNotificationChannel(NotificationChannel(CHANNEL, "Screen share", NotificationManager.IMPORTANCE_LOW))
        }
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setContentTitle("Sharing the screen to the wall")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "projection"
        private const val NOTIFICATION_ID = 2
        private const val EXTRA_CODE = "resultCode"
        private const val EXTRA_DATA = "data"
        private val TYPE = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0

        /** Hands the user's consent to the service. */
        fun start(context: Context, resultCode: Int, data: Intent) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, ProjectionService::class.java)
                    .putExtra(EXTRA_CODE, resultCode)
                    .putExtra(EXTRA_DATA, data),
            )
        }

        /** Ends the service and clears the stored consent. */
        fun stop(context: Context) {
            CastRuntime.setProjectionResult(null)
            context.stopService(Intent(context, ProjectionService::class.java))
        }
    }
}
