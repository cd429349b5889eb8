/*
 * Checks NotificationUtil against Robolectric's shadow NotificationManager, reading back by id
 * what each call posted. Plain notifications sent without an id go out as id 888 on the default
 * channel. Progress notifications use id 666 and lose their bar once progress reaches 100.
 */
package com.taldelin.scoreapp.utils

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationUtilTest {
    private val context = RuntimeEnvironment.getApplication()
    private val service = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * The shadow keeps every posted notification, so a test can read each one back by its id.
     */
    private val manager = shadowOf(service)

    private fun posted(id: Int): Notification = manager.getNotification(id)

    @Test
    fun sendNotificationPostsOnTheDefaultChannelAndReplacesId888() {
        val util = NotificationUtil(context)
        util.sendNotification("first", "one")
        util.sendNotification(5, "kept", "beside")
        util.sendNotification("second", "two")

        assertEquals("scoreAppDefaultChannel", service.getNotificationChannel("default").name)
        // Three sends leave two notifications: the third send reuses id 888 and replaces the
        // first, while id 5 stands on its own.
        assertEquals(2, manager.allNotifications.size)
        assertEquals("second", posted(888).extras.getString(Notification.EXTRA_TITLE))
        assertEquals("two", posted(888).extras.getString(Notification.EXTRA_TEXT))
        assertEquals("default", posted(888).channelId)
        assertEquals("kept", posted(5).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun sendNotificationProgressShowsABarBelow100AndNoneFrom100() {
        val util = NotificationUtil(context)
        util.sendNotificationProgress("download", "running", 42, null)
        // Progress 42 is shown against a maximum of 100, and a null intent leaves the notification
        // with no content intent.
        assertEquals(42, posted(666).extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals(100, posted(666).extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        assertNotNull(posted(666).getLargeIcon())
        assertNull(posted(666).contentIntent)

        val intent = PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        util.sendNotificationProgress("download", "done", 100, intent)
        // At 100 the bar is removed, so the maximum reads 0. The text and the given intent replace
        // the earlier ones under the same id.
        assertEquals(0, posted(666).extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        assertEquals("done", posted(666).extras.getString(Notification.EXTRA_TEXT))
        assertEquals(intent, posted(666).contentIntent)
    }
}
