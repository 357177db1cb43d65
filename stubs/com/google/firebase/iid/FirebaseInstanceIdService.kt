// Stand-in for Firebase's instance-id service (the served firebase-iid has no
// FirebaseInstanceIdService): a random token made once and then kept.
package com.google.firebase.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.UUID

/**
 * Unlike Firebase, the stub never calls onTokenRefresh, so nothing here triggers it.
 */
open class FirebaseInstanceIdService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onTokenRefresh() {}
}

class FirebaseInstanceId private constructor() {
    /**
     * Random per process, unlike Firebase's server-issued registration token.
     */
    val token: String = UUID.randomUUID().toString()

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
