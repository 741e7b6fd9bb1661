/*
 * Foreground service that owns the engine's lifetime. MainActivity asks it to start or restart
 * the engine; Engine.start blocks for up to about 50 s, so every engine call runs on one worker
 * thread, in the order the commands arrived. The ongoing notification opens MainActivity and
 * carries Restart and Stop, which come back here as service commands.
 */
package io.github.teltavio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.Executors

/**
 * Callers reach it only through startForegroundService, so every command promotes it with
 * startForeground; one ongoing notification (id 1) serves every command, and Restart and Stop from
 * that notification come back as new commands.
 */
class EngineService : Service() {

    companion object {
        private const val CHANNEL = "engine"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_START = "io.github.teltavio.action.START"
        private const val ACTION_RESTART = "io.github.teltavio.action.RESTART"
        private const val ACTION_STOP = "io.github.teltavio.action.STOP"

        fun start(ctx: Context) = send(ctx, ACTION_START)

        fun restart(ctx: Context) = send(ctx, ACTION_RESTART)

        /**
         * Start and restart both go through startForegroundService, so the service may be created
         * fresh for either one; the action string picks the branch in onStartCommand.
         */
        private fun send(ctx: Context, action: String) {
            ctx.startForegroundService(Intent(ctx, EngineService::class.java).setAction(action))
        }
    }

    /** 单线程：启动、重启、停止按到达顺序依次执行。 */
    private val worker = Executors.newSingleThreadExecutor()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs before the action is read, even for STOP, because a service begun through
        // startForegroundService has to enter the foreground; the STOP branch then removes the
        // notification right away.
        startForeground(NOTIFICATION_ID, buildNotification())
        when (intent?.action) {
            ACTION_STOP -> {
                // The stop is queued behind any start still running, so it takes effect only after
                // that start returns; stopSelf below does not wait for it.
                worker.execute { Engine.stop() }
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                // NOT_STICKY keeps the system from recreating a stopped service, while
                // START_STICKY below allows recreation with a null intent, which the else branch
                // treats as a start.
                return START_NOT_STICKY
            }
            // Stop and start form one task, so no other queued command can run between them.
            ACTION_RESTART -> worker.execute { Engine.stop(); Engine.start(applicationContext) }
            else -> worker.execute { Engine.start(applicationContext) }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // A final stop is queued, and shutdown lets queued tasks finish while refusing new ones.
        worker.execute { Engine.stop() }
        worker.shutdown()
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW
        ).apply { description = getString(R.string.notif_channel_desc) })
        // IMMUTABLE because nothing fills in these intents; UPDATE_CURRENT refreshes a matching
        // PendingIntent instead of keeping the old one.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), flags)
        fun action(code: Int, action: String, label: Int) = Notification.Action.Builder(
            null, getString(label),
            PendingIntent.getService(this, code, Intent(this, EngineService::class.java).setAction(action), flags)
        ).build()
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notif_running))
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(action(1, ACTION_RESTART, R.string.notif_restart))
            .addAction(action(2, ACTION_STOP, R.string.notif_stop))
            .build()
    }
}
