/*
 * Posts status-bar notifications for the app through the system NotificationManager. On API 26 or
 * later, construction registers one channel, which every builder here targets; older versions use
 * builders without a channel and set default priority instead. Plain messages go through
 * getNotification and are posted under 888 or a caller-chosen id. Progress updates go through
 * getNotificationProgress and always reuse id 666, so each new call replaces the previous
 * notification that has the same id.
 */
package com.taldelin.scoreapp.utils

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.taldelin.scoreapp.R

/**
 * 应用级的Notification管理
 * @property context Context
 * @constructor
 */
class NotificationUtil(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                              as NotificationManager

    companion object {
        private const val CHANNEL_ID = "default"
        private const val CHANNEL_NAME = "scoreAppDefaultChannel"
    }

    /**
     * Runs before any send so the channel exists when a builder references CHANNEL_ID; re-creating
     * a channel with an existing id does not reset settings the user has changed.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        // The channel turns lights on and drops sound and vibration, so notifications on it post
        // without sound.
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT).apply {
            enableLights(true)
            enableVibration(false)
            vibrationPattern = longArrayOf(0)
            setSound(null, null)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * @param title String
     * @param content String
     */
    fun sendNotification(title: String, content: String) {
        val notificationBuilder = getNotification(title, content)
        // The fixed id means a second call replaces the first notification rather than adding
        // another.
        manager.notify(888, notificationBuilder.build())
    }

    private fun getNotification(title: String, content: String): NotificationCompat.Builder {
        val notificationBuilder: NotificationCompat.Builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(context.applicationContext, CHANNEL_ID)
            } else {
                NotificationCompat.Builder(context.applicationContext).apply {
                    setPriority(NotificationCompat.PRIORITY_DEFAULT)
                }
            }
        notificationBuilder
                .apply {
                    setContentTitle(title)
                    setContentText(content)
                    setSmallIcon(R.mipmap.notify_logo)
                }
        return notificationBuilder
    }

    /**
     * Lets callers keep several notifications at once by giving each its own id; reusing an id
     * updates that notification in place.
     */
    fun sendNotification(notifyId: Int, title: String, content: String) {
        val notificationBuilder = getNotification(title, content)
        manager.notify(notifyId, notificationBuilder.build())
    }

    /**
     * 发送静默的提醒通知
     * @param title String
     * @param content String
     * @param progress Int
     */
    fun sendNotificationProgress(title: String, content: String, progress: Int, intent: PendingIntent?) {
        val notificationBuilder = getNotificationProgress(title, content, progress, intent)
        // At 100 or more, the existing progress notification is removed first and then posted
        // again without a bar; for example, progress 100 cancels id 666 and reposts it.
        if (progress >= 100) {
            manager.cancel(666)
        }
        manager.notify(666, notificationBuilder.build())
    }

    private fun getNotificationProgress(
            title: String,
            content: String,
            progress: Int,
            intent: PendingIntent?
    ): NotificationCompat.Builder {
        val notificationBuilder: NotificationCompat.Builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(context.applicationContext, CHANNEL_ID)
            } else {
                NotificationCompat.Builder(context.applicationContext).apply {
                    setPriority(NotificationCompat.PRIORITY_DEFAULT)
                }
            }
        notificationBuilder
                .apply {
                    setContentTitle(title)
                    setContentText(content)
                    setSmallIcon(R.mipmap.notify_logo)
                    setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.logo))
                    setDefaults(8)
                    setWhen(System.currentTimeMillis())
                    setSound(null)
                    setVibrate(longArrayOf(0))
                    // Values up to 99 draw a determinate bar, so 42 shows 42 of 100; higher values
                    // pass max 0, which removes the bar.
                    if (progress <= 99) {
                        setProgress(100, progress, false)
                    } else {
                        setProgress(0, 0, false)
                    }
                    // Without an intent, tapping the notification opens nothing.
                    if (intent != null) {
                        setContentIntent(intent)
                    }
                }
        return notificationBuilder
    }
}
