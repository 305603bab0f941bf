// Stand-in for Firebase Cloud Messaging, whose Google servers can't be had here: it keeps the auto-init flag and
// logs each topic it is asked to subscribe to.
package com.google.firebase.messaging

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging {
    var isAutoInitEnabled = false

    /**
     * Completes at once without contacting a server, unlike the real subscription.
     */
    fun subscribeToTopic(topic: String): Task<Void> {
        Log.d("FirebaseMessaging", "subscribe to topic $topic")
        return Tasks.forResult(null)
    }
}
