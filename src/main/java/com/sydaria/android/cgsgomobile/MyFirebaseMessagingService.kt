/*
 * Receives push messages and turns any message with a notification payload into a system
 * notification; data-only messages are just logged. Tapping the notification opens MainActivity
 * with the message's "deeplink" and "externalUrl" data values as extras. MainActivity's
 * handleIntent reads these extras when it starts fresh.
 */
package com.sydaria.android.cgsgomobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Log.d(TAG, "Message Notification Title: ${it.title}")
            Log.d(TAG, "Message Notification Body: ${it.body}")

            // A missing title or body becomes an empty string, so the builder always gets non-null
            // text.
            sendNotification(it.title ?: "", it.body ?: "", remoteMessage.data)
        }
    }

    private fun sendNotification(
        messageTitle: String,
        messageBody: String,
        data: Map<String, String>
    ) {
        val channelId = "fcm_default_channel"
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            // An absent key stores a null extra, which getStringExtra returns as null, so
            // handleIntent skips it.
            putExtra(
                MainActivity.EXTRA_DEEPLINK,
                data["deeplink"]
            )
            putExtra(
                MainActivity.EXTRA_EXTERNAL_URL,
                data["externalUrl"]
            )
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification replaces the extras
        // in the existing matching pending intent for MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE exists from API 23, hence the version check. Android 12 and later
                // require a mutability flag.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setContentTitle(messageTitle)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.mipmap.ic_launcher)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same id has no effect, so this can
            // run on every message.
            val channel = NotificationChannel(
                channelId,
                "Channel human readable title",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        // A fixed id of 0 means each notification replaces the previous one if it is still shown.
        val notificationId = 0
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }
}
