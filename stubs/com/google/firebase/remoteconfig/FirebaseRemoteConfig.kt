// Stand-in for Firebase Remote Config, whose Google servers can't be had here: a fetch reads the parameters from a
// JSON file instead, named by the system property firebase.remoteconfig.file (default stubs/remote-config.json).
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.JsonParser
import java.io.File

class FirebaseRemoteConfig {
    var settings: FirebaseRemoteConfigSettings? = null
    private var active: Map<String, String> = emptyMap()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    /**
     * Rereads the file on every call and yields true, ignoring the fetch interval. The real one
     * throttles fetches and yields false if nothing new was activated.
     */
    fun fetchAndActivate(): Task<Boolean> = try {
        val file = File(System.getProperty("firebase.remoteconfig.file", "stubs/remote-config.json"))
        active = JsonParser.parseString(file.readText()).asJsonObject.entrySet().associate { it.key to it.value.asString }
        Tasks.forResult(true)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun getString(key: String): String = active[key] ?: ""
}

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var minimumFetchIntervalInSeconds = 43200L

        fun setMinimumFetchIntervalInSeconds(seconds: Long) = apply { minimumFetchIntervalInSeconds = seconds }

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}
