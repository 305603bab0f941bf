/*
 * Robolectric tests that drive MainActivity through its WebView, Firebase and system behaviour
 * without a network or real Firebase. Each test first calls config, which writes a remote-config
 * JSON file and points the Remote Config stub at it; launch then builds the activity, and idle
 * moves the paused main looper forward. The tests then check what the WebView loaded through its
 * shadow, along with toasts, dialogs, started activities and the logs the Firebase stubs write.
 * config must run before launch, because the stub reads the file only when it is fetched.
 */
package com.miveto

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.widget.Button
import com.google.gson.Gson
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val base = "https://www.example.com/"
    private val contactUs = "https://www.example.com/contact"
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The default fallback list gives four hosts, a to d, in that order; the fallback test counts
     * on that order.
     */
    private fun config(version: String = "2.0.0", fallback: List<String> = listOf("a", "b", "c", "d").map { "https://$it.example/" }) {
        val file = folder.newFile()
        val gson = Gson()
        // FALLBACK_URL is itself JSON text nested as a string value, because the stub keeps every
        // parameter as a string.
        file.writeText(gson.toJson(mapOf("BASE_URL" to base, "FALLBACK_URL" to gson.toJson(fallback), "CONTACT_US_URL" to contactUs, "VERSION" to version)))
        // The property is global to the JVM, so each test's config replaces the file that the next
        // fetch reads.
        System.setProperty("firebase.remoteconfig.file", file.path)
    }

    /**
     * setup() takes the activity through create, start and resume; idle(0) then runs tasks already
     * posted to the main looper without moving time.
     */
    private fun launch(url: String? = null): ActivityController<MainActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        if (url != null) intent.putExtra("url", url)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle(0) }
    }

    /**
     * The main looper is paused under Robolectric, so delayed work such as the fallback timeout
     * runs only when this moves the clock.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private val MainActivity.web get() = shadowOf(webView!!)

    @Test
    fun launchLoadsBaseUrlAndSubscribesToAnnouncements() {
        config()
        val activity = launch().get()
        assertEquals(base, activity.web.lastLoadedUrl)
        val settings = activity.webView!!.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)
        // Both checks read the lines the Messaging and Analytics stubs log.
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").any { it.msg.endsWith(" announcement") })
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.endsWith(" true") })
        // A config that holds only BASE_URL must still load the base URL.
        System.setProperty("firebase.remoteconfig.file", folder.newFile().apply { writeText("{\"BASE_URL\": \"$base\"}") }.path)
        assertEquals(base, launch().get().web.lastLoadedUrl)
    }

    @Test
    fun newVersionPurgesCacheOnce() {
        config("2.0.0")
        val first = launch().get().webView!!.settings
        // On the first launch no VERSION is stored, so the cache is bypassed and the new version
        // is saved. The second launch finds 2.0.0 already stored and uses the default cache.
        assertEquals(WebSettings.LOAD_NO_CACHE, first.cacheMode)
        assertTrue(first.userAgentString.endsWith(" [apps-android/1.0.0]"))
        assertEquals("2.0.0", app.getSharedPreferences("default", 0).getString("VERSION", null))
        val second = launch().get().webView!!.settings
        assertEquals(WebSettings.LOAD_DEFAULT, second.cacheMode)
        assertTrue(second.userAgentString.endsWith(" [apps-android/2.0.0]"))
    }

    @Test
    fun fallbackMovesOnAfterTimeoutOrNetworkErrorUntilPageStarts() {
        config()
        val activity = launch().get()
        val client = activity.web.webViewClient
        // Ten seconds without onPageStarted makes the activity move on to the first fallback.
        idle(10)
        assertEquals("https://a.example/", activity.web.lastLoadedUrl)
        client.onPageStarted(activity.webView, "https://a.example/", null)
        idle(10)
        // Each code is sent first as a subframe error, then as a main-frame error. -1
        // (ERROR_UNKNOWN) leaves a loaded. -2, -6 and -8 (host lookup, connect and timeout) move
        // to b, c and then d.
        for ((code, url) in listOf(-1 to "a", -2 to "b", -6 to "c", -8 to "d")) {
            for (mainFrame in listOf(false, true)) {
                // The proxy answers getUrl with an empty Uri and every other call with mainFrame,
                // which covers isForMainFrame.
                val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
                    if (method.name == "getUrl") Uri.EMPTY else mainFrame
                } as WebResourceRequest
                client.onReceivedError(activity.webView, request, object : WebResourceError() {
                    override fun getErrorCode() = code
                    override fun getDescription() = "error $code"
                })
            }
            assertEquals("https://$url.example/", activity.web.lastLoadedUrl)
        }
    }

    @Test
    fun noServerLeftShowsContactUs() {
        config(fallback = emptyList())
        val activity = launch().get()
        // With no fallbacks, the timeout has nowhere to go, so it shows the toast and the contact
        // button.
        idle(10)
        assertEquals("Tidak ada url tersedia, hubungi admin", ShadowToast.getTextOfLatestToast())
        val button = activity.findViewById<Button>(R.id.contactus)!!
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(contactUs, started.dataString)
    }

    @Test
    fun notificationLinkOfWebSchemeLoadsFirstAndIntoRunningWebView() {
        config()
        // A non-web scheme in the url extra is ignored and the base URL loads instead.
        assertEquals(base, launch("ftp://news.example/0").get().web.lastLoadedUrl)
        val controller = launch("https://news.example/1")
        val web = controller.get().web
        assertEquals("https://news.example/1", web.lastLoadedUrl)
        // The test expects the base URL to be loaded again after ten seconds.
        idle(10)
        assertEquals(base, web.lastLoadedUrl)
        // Links that arrive while the activity runs go into the same WebView, and again only web
        // schemes count.
        controller.newIntent(Intent().putExtra("url", "intent://news.example/2"))
        assertEquals(base, web.lastLoadedUrl)
        controller.newIntent(Intent().putExtra("url", "https://news.example/3"))
        assertEquals("https://news.example/3", web.lastLoadedUrl)
    }

    @Test
    fun backGoesBackElseLoadsBaseAgainAndClosesOnBaseUrl() {
        config()
        val activity = launch("https://news.example/1").get()
        val web = activity.web
        // With no history, back loads the base URL instead of closing.
        activity.onBackPressed()
        assertEquals(base, web.lastLoadedUrl)
        // Two history entries let goBack land on the base URL, and a further back press from the
        // base URL finishes the activity.
        web.pushEntryToHistory(base)
        web.pushEntryToHistory("https://news.example/2")
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertEquals(base, activity.webView!!.url)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationPermissionIsAskedAndRefusalShowsToast() {
        config()
        val activity = launch().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Harap aktifkan notifikasi di bagian settings untuk mendapatkan update terkini", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun missingPlayServicesPromptsUser() {
        // Only the Play Store package is installed, and the test expects a dialog asking the user
        // to act.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        config()
        launch()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun lifecycleReachesWebViewAndDestroyCancelsTimeout() {
        config()
        val controller = launch()
        val web = controller.get().web
        assertTrue(web.wasOnResumeCalled())
        controller.pause()
        assertTrue(web.wasOnPauseCalled())
        controller.stop().destroy()
        // After destroy, ten more seconds must not load a fallback, so the timeout was cancelled.
        idle(10)
        assertEquals(base, web.lastLoadedUrl)
    }
}
