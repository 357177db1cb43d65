// Stand-in for Firebase Cloud Messaging's service (the served releases lack what the app calls):
// delivering a message is the caller's call of onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Nothing here calls it; Firebase invokes it per incoming message.
     */
    open fun onMessageReceived(remoteMessage: RemoteMessage?) {}
}

/** A data-only message has no notification part. */
class RemoteMessage(val notification: Notification?) {

    class Notification(val title: String?, val body: String?)
}
