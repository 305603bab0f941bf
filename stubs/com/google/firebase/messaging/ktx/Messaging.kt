// Stand-in for Messaging's Kotlin extension: Firebase.messaging, one instance for the app.
package com.google.firebase.messaging.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging

private val instance = FirebaseMessaging()

val Firebase.messaging: FirebaseMessaging
    get() = instance
