/*
 * Handles Firebase instance ID token refresh callbacks by reading the current token from
 * FirebaseInstanceId.
 */
package com.evnelia.maker.ServerSide

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class FirebaseInstanceIDService : FirebaseInstanceIdService() {

    companion object {
        private val TAG = "MyFirebaseIIDService"
    }

    override fun onTokenRefresh() {
        // Get updated InstanceID token.
        FirebaseInstanceId.getInstance().token
    }
}
