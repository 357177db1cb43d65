// Stand-in for Firebase Cloud Messaging's service (the served releases lack what the app calls):
// delivering a message is the caller's call of onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(remoteMessage: RemoteMessage?) {}
}

class RemoteMessage(title: String?, body: String?) {
    val notification = Notification(title, body)

    class Notification(val title: String?, val body: String?)
}
