/*
 * Hosts the app's web content in a single WebView whose start addresses come from Firebase Remote
 * Config: the main server first, then fallback servers. onCreate sets up messaging and analytics,
 * then loadConfig fetches the config, applies WebView settings and hands the address list to
 * loadPage. loadPage tries each address in turn through loadNext. It moves on after a ten-second
 * timeout or a main-frame connection failure, and shows a contact button once the list runs out. A
 * URL in a notification's "url" extra is tried before the configured servers, and back navigation
 * returns to the server list when history is empty.
 */
package com.miveto

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.ktx.Firebase
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.messaging.ktx.messaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.common.reflect.TypeToken
import com.google.gson.Gson
import com.google.gson.GsonBuilder

class MainActivity : ComponentActivity() {
    /**
     * Kept so loadPage can set the splash screen's keep-on-screen condition.
     */
    var splashScreen: SplashScreen? = null;

    val TAG = "main-activity";
    /**
     * Main-looper handler on which timeoutRunnable is posted; onPageStarted and onDestroy remove
     * it from here.
     */
    val handler: Handler = Handler(Looper.getMainLooper());
    /**
     * Replaced on every loadPage call, so it always advances the address list of the latest call.
     */
    var timeoutRunnable: Runnable? = null;
    var webView: WebView? = null;

    /**
     * Milliseconds, so each address gets 10 seconds before loadNext moves on.
     */
    val TIMEOUT_VALUE: Long = 10000;

    /**
     * Main server followed by fallbacks; onBackPressed uses it to tell a start page from a page
     * reached later.
     */
    var baseUrls: List<String> = arrayListOf();

    /**
     * Opened by the contact button once every address has failed.
     */
    var contactUsUrl = "";

    /**
     * Registered as a field initializer so it exists before the activity starts; a denial only
     * shows a toast.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                // do nothing
            } else {
                Toast.makeText(
                    applicationContext,
                    "Harap aktifkan notifikasi di bagian settings untuk mendapatkan update terkini",
                    Toast.LENGTH_SHORT
                ).show();
            }
        }

    data class ConfigUrls(val urls: List<String>, val contactUsUrl: String);

    /**
     * Drops any pending timeout so it cannot call stopLoading or loadNext after the activity is
     * gone.
     */
    override fun onDestroy() {
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable!!);
        }

        super.onDestroy()
    }


    /**
     * Back goes through WebView history first. With no history on a start page, default back
     * handling runs. On any other page, the start list is reloaded. The list is copied because
     * loadNext removes entries and would otherwise empty baseUrls.
     */
    override fun onBackPressed() {
        if (webView != null && webView!!.canGoBack()) {
            webView?.goBack();
        }else {
            if (this.baseUrls.contains(webView?.url)) {
                super.onBackPressed();
            } else {
                loadPage(ArrayList(this.baseUrls));
            }
        }
    }

    /**
     * For a running activity, a notification URL loads directly, with no timeout or fallback
     * chain.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent);
        Log.d(TAG, "on new intent")

        val url = intent?.extras?.getString("url");
        Log.d(TAG, "notification url ${url}");
        if (url != null && isWebUrl(url) && webView != null) {
            this.webView!!.loadUrl(url);
        }
    }

    /**
     * WebView lifecycle calls follow the activity's, so page work pauses and resumes with it.
     */
    override fun onResume() {
        super.onResume()
        webView?.onResume();
    }

    override fun onPause() {
        super.onPause()
        webView?.onPause();
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        splashScreen = installSplashScreen();
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);

        // Subscribes to the topic named by a string resource so topic pushes reach this install.
        Firebase.messaging.isAutoInitEnabled = true;
        Firebase.analytics.setAnalyticsCollectionEnabled(true);
        Firebase.messaging.subscribeToTopic(getString(R.string.announcement));

        // Fetches within 60 seconds of the last one reuse the cached values.
        val remoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(60)
            .build()
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings);
        // handle fetch url
        loadConfig { config: ConfigUrls ->
            Log.d(
                TAG,
                "config ${config.urls.joinToString(", ")}"
            );
            // Stored for onBackPressed and the contact button; the list built below is a separate
            // copy that loadNext consumes.
            this.baseUrls = config.urls;
            this.contactUsUrl = config.contactUsUrl;

            val urls = arrayListOf<String>()
            urls.addAll(this.baseUrls);

            // add notification url in first element
            val url = intent?.extras?.getString("url");
            Log.d(TAG, "notification url ${url}");
            if (url != null && isWebUrl(url)) {
                urls.add(0, url);
            }

            loadPage(urls);
        }

        Log.d(TAG, "oncreate")
    }




    /**
     * The listener runs when the fetch completes and does not check whether it succeeded, so
     * values come from whatever config is active. WebView settings are applied here before the
     * callback, so they hold for the first load.
     */
    fun loadConfig(callback: (ConfigUrls) -> Unit) {
        val urls = arrayListOf<String>();
        remoteConfig.fetchAndActivate().addOnCompleteListener(this) { task ->
            val version = remoteConfig.getString("VERSION");
            val sharedPref = getSharedPreferences(
                "default", Context.MODE_PRIVATE
            );
            // Read before the stored value is updated, so on a version change the user agent still
            // carries the previous version, e.g. "... [apps-android/1.0.0]".
            val currentVersion = sharedPref.getString("VERSION", "1.0.0");
            val userAgent: String? = webView?.settings?.userAgentString;
            val ua = String.format("%s [%s/%s]", userAgent, "apps-android", currentVersion)
            Log.d(TAG, "User Agent == ${ua}");

            // version tidak sama, jadi purge cache
            if (version != currentVersion) {
                webView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE;
                with(sharedPref.edit()) {
                    putString("VERSION", version)
                    apply()
                }
            } else {
                webView?.settings?.cacheMode = WebSettings.LOAD_DEFAULT
            }
            webView?.settings?.allowFileAccess = true;
            webView?.settings?.allowContentAccess = true;
            webView?.settings?.domStorageEnabled = true;
            webView?.settings?.javaScriptEnabled = true;
            webView?.settings?.javaScriptCanOpenWindowsAutomatically = true;
            webView?.settings?.loadsImagesAutomatically = true;
            // Pages served over https will not load http subresources.
            webView?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW;
            webView?.settings?.userAgentString = ua;
            webView?.settings?.loadWithOverviewMode=true;
            webView?.settings?.useWideViewPort=true;
            webView?.settings?.defaultTextEncodingName = "utf-8";

            val mainServer = remoteConfig.getString("BASE_URL");
            val gson: Gson = GsonBuilder().create();
            val fallbackUrls: List<String> = gson.fromJson(
                remoteConfig.getString("FALLBACK_URL"),
                object : TypeToken<List<String>>() {}.type
            ) ?: arrayListOf();
            urls.add(mainServer);
            urls.addAll(fallbackUrls);
            this.contactUsUrl = remoteConfig.getString("CONTACT_US_URL");
            callback(ConfigUrls(urls, this.contactUsUrl));
        }

    }

    /**
     * The list passed in is consumed in place by loadNext, and the new client and timeout both
     * capture it.
     */
    fun loadPage(urls: MutableList<String>) {
        splashScreen?.setKeepOnScreenCondition {
            true;
        };
        // Runs only if onPageStarted has not removed it within TIMEOUT_VALUE; it abandons the
        // current load and tries the next address.
        timeoutRunnable = Runnable {
            Log.d(TAG, "stop loading");
            webView?.stopLoading();
            loadNext(urls)
        }

        webView?.webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                Log.d(TAG, "received ssl error");
                // Cancels the request instead of proceeding past a certificate error.
                handler?.cancel();
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "started");
                // This is the activity's Handler, not the SSL handler parameter; once a page
                // starts, the pending timeout is removed so it will not abort that page.
                handler.removeCallbacks(timeoutRunnable!!);
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning false keeps every link inside this WebView.
                return false;
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                Log.e(TAG, "Error: " + error.description.toString() + ", Code: " + error.errorCode);
                // Only DNS, connect or timeout failures of the main frame advance the list.
                // Subresource failures do not. Example: a host lookup failure on A loads B.
                if (request.isForMainFrame && (error.errorCode == ERROR_HOST_LOOKUP || error.errorCode == ERROR_CONNECT || error.errorCode == ERROR_TIMEOUT)) {
                    loadNext(urls)
                }
            }
        }

        // Starts the first attempt, which also arms the first timeout.
        loadNext(urls);
        splashScreen?.setKeepOnScreenCondition {
            false;
        };
        askNotificationPermission();

        // When Play Services are unavailable, asks the system to prompt the user to make them
        // available.
        GoogleApiAvailability.getInstance().apply {
            if (this.isGooglePlayServicesAvailable(applicationContext) != ConnectionResult.SUCCESS) {
                // Prompt user to install Google Play Services
                this.makeGooglePlayServicesAvailable(this@MainActivity)
            }
        };
    }

    private fun isWebUrl(url: String): Boolean {
        val scheme = Uri.parse(url).scheme?.lowercase()
        return scheme == "http" || scheme == "https"
    }

    private fun loadNext(urls: MutableList<String>) {
        Log.d(TAG, "load next ${urls.joinToString(", ")}");
        if (urls.isNotEmpty()) {
            // Removing from the shared list is what records progress between timeouts and errors.
            val cUrl = urls.removeFirst()
            Log.d(TAG, "current url $cUrl");
            // Clears earlier entries so back does not return to a previous attempt.
            webView?.clearHistory();
            webView?.loadUrl(cUrl);
            // Each attempt re-arms its own timeout.
            handler.postDelayed(timeoutRunnable!!, TIMEOUT_VALUE)
        } else {
            // Reached when the list is empty, including on the very first call if the config
            // yielded no addresses; the button then opens contactUsUrl with ACTION_VIEW.
            Toast.makeText(this, "Tidak ada url tersedia, hubungi admin", Toast.LENGTH_SHORT).show();
            val contactUs = findViewById<Button>(R.id.contactus);
            contactUs.setVisibility(View.VISIBLE);
            contactUs.setOnClickListener {
                val i = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(this.contactUsUrl)
                )
                startActivity(i)
            }
        }
    }



    /**
     * Runs only on API 33 and above when permission is not yet granted. When the system says to
     * show a rationale, only a toast is shown; otherwise the system prompt is launched.
     */
    private fun askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // ini misal use case sudah reject tapi diminta minta, jadi ngasih notif
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
                    Toast.makeText(
                        applicationContext,
                        "Harap aktifkan notifikasi di bagian settings untuk mendapatkan update terkini",
                        Toast.LENGTH_SHORT
                    ).show();
                } else {
                    // request the permission
                    requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    /**
     * Initialized when the activity is constructed, so it is ready before onCreate uses it.
     */
    val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig;
}
