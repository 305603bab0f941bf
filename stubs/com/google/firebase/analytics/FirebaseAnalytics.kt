// Stand-in for Firebase Analytics, whose Google servers can't be had here: it logs whether collection is enabled.
package com.google.firebase.analytics

import android.util.Log

class FirebaseAnalytics {
    /**
     * Only logs here, unlike the real one, which turns collection on or off.
     */
    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        Log.d("FirebaseAnalytics", "collection enabled $enabled")
    }
}
