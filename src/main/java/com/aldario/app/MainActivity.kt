/*
 * Shows one website inside a WebView and adds native handling for page errors, pull-to-refresh,
 * file uploads, downloads, JSON exports, an update check and a notification-permission prompt.
 * onCreate sets up the WebView clients. When a page finishes loading, the splash screen is hidden
 * after a delay and checkForAppUpdates runs; when there is no update, it falls through to
 * checkNotificationPermission. On library and chapter pages, injected scripts call back into
 * AppExportInterface, which writes JSON into Downloads and then posts a notification. didFailLoad
 * and lastLoadUrl tie error handling to refresh, and the per-instance flags decide whether the
 * update dialog or the notification prompt is shown.
 */
package com.aldario.app

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var pageProgressBar: ProgressBar
    private lateinit var splashImage: View
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Holds the WebView's file-chooser callback from onShowFileChooser until onActivityResult
     * delivers the picked file and clears it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The request codes 100, 200 and 300 are distinct, so each activity or permission result
     * reaches the right branch.
     */
    private val FILE_CHOOSER_REQUEST_CODE = 100

    private val PREFS_NAME = "aldario_prefs"
    private val KEY_NOTIFICATION_ASK_COUNT = "notification_ask_count"
    /**
     * The notification prompt is shown for at most this many activity creations; the count is
     * stored under KEY_NOTIFICATION_ASK_COUNT and survives restarts.
     */
    private val MAX_NOTIFICATION_ASK = 2

    private val WRITE_REQUEST_CODE = 200

    private val NOTIFICATION_PERMISSION_CODE = 300
    private var didWeAskThisSession = false

    // Track if error has happened, and which URL we last tried
    private var didFailLoad = false
    /**
     * lastLoadUrl is set only by the initial load and by pull-to-refresh, so only those loads can
     * set didFailLoad; failing main-frame loads of other URLs are logged as stale.
     */
    private var lastLoadUrl: String? = null

    /**
     * didWeShowUpdateDialog is set once the update dialog appears, and from then on
     * checkNotificationPermission returns early so the two dialogs never stack.
     */
    private var didWeShowUpdateDialog = false
    private var didWeCheckUpdateThisSession = false

    private val HOME_URL = "https://www.novelhub.example/"

    // URL of the page currently loaded in the WebView, read by the JS interface thread
    @Volatile
    private var currentPageUrl: String? = null

    /**
     * Wires views, cookies, the WebView clients, settings, the JS bridge, refresh and downloads,
     * then either restores the saved WebView state or loads HOME_URL.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // The flags are per activity instance, so a recreation such as a rotation re-runs the
        // update check and allows one more notification prompt.
        didWeAskThisSession = false
        didWeShowUpdateDialog = false
        didWeCheckUpdateThisSession = false

        // Subscribes this device to the Firebase Cloud Messaging topic "all" so that messages sent
        // to that topic reach it; the result is only logged.
        FirebaseMessaging.getInstance().subscribeToTopic("all")
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("MainActivity", "Subscribed to /topics/all successfully.")
                } else {
                    Log.w("MainActivity", "Failed to subscribe to /topics/all.", task.exception)
                }
            }

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        webView = findViewById(R.id.myWebView)
        splashImage = findViewById(R.id.splashImage)
        pageProgressBar = findViewById(R.id.pageProgressBar)

        // Notification channels exist only from API 26, and below that NotificationCompat ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createDownloadNotificationChannel()
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are enabled for this WebView only, which lets content from other
        // domains embedded in the site keep its sessions.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Written on the UI thread and read by AppExportInterface on the JavaScript bridge
                // thread, which is why the field is volatile.
                currentPageUrl = url
            }

            // We override onReceivedError so we can check the error URL
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only main-frame failures of the URL in lastLoadUrl count. Loading about:blank
                // then causes onPageFinished to run with didFailLoad true, so the splash screen
                // stays up and no patch is injected.
                super.onReceivedError(view, request, error)
                // 1) Check if it's the main frame
                if (request?.isForMainFrame == true) {
                    val failingUrl = request.url.toString()
                    // 2) Compare to our lastLoadUrl
                    if (failingUrl == lastLoadUrl) {
                        // It's the same as our last attempted => we truly failed
                        didFailLoad = true
                        // Stop loading so about:blank
                        webView.loadUrl("about:blank")
                    } else {
                        // It's some older/stale load => ignore
                        Log.w("MainActivity", "Ignoring stale error => $failingUrl, current=$lastLoadUrl")
                    }
                } else {
                    // Subresource => ignore
                    Log.w("MainActivity", "Sub-resource error => ignoring: ${request?.url}")
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Hiding the progress bar here pairs with onProgressChanged, which only shows it
                // below 100.
                pageProgressBar.visibility = View.GONE

                // Hide splash if no error
                if (!didFailLoad) {
                    // This runs after every page finish; checkForAppUpdates contacts the server
                    // only once per instance, and later calls go straight to the notification
                    // check.
                    Handler(Looper.getMainLooper()).postDelayed({
                        splashImage.visibility = View.GONE
                        checkForAppUpdates()
                    }, 2000)
                }

                swipeRefreshLayout.isRefreshing = false

                // Inject patches if no error
                if (!didFailLoad && url != null) {
                    // The match is by substring on the full URL, so a URL containing "/library"
                    // gets the library patch and the chapter patch is not considered.
                    when {
                        url.contains("/library") -> injectLibraryPatch()
                        url.contains("/chapter/") -> injectChapterPatch()
                    }
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Progress 100 is not applied here; onPageFinished hides the bar instead.
                if (newProgress < 100) {
                    pageProgressBar.visibility = View.VISIBLE
                    pageProgressBar.progress = newProgress
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning true commits the activity to calling this callback exactly once, which
                // onActivityResult does even on cancel, passing null.
                this@MainActivity.filePathCallback = filePathCallback
                val intent = fileChooserParams?.createIntent()
                    ?: Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        type = "*/*"
                        addCategory(Intent.CATEGORY_OPENABLE)
                    }
                startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE)
                return true
            }
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Compatibility mode lets an HTTPS page load some HTTP subresources, such as images,
            // instead of blocking all of them.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // The name "AndroidInterface" must match window.AndroidInterface in the injected scripts,
        // and only methods annotated @JavascriptInterface are visible to them.
        webView.addJavascriptInterface(AppExportInterface(), "AndroidInterface")

        // If no savedInstanceState => load default site
        if (savedInstanceState != null) {
            // A restored state skips loading HOME_URL, so lastLoadUrl stays null until the first
            // pull-to-refresh.
            webView.restoreState(savedInstanceState)
            Log.d("MainActivity", "WebView state restored from savedInstanceState.")
        } else {
            // Initial load => store as lastLoadUrl
            lastLoadUrl = HOME_URL
            // The non-null assertion holds because lastLoadUrl was assigned on the line above.
            webView.loadUrl(lastLoadUrl!!)
            Log.d("MainActivity", "No savedInstanceState => loaded initial URL $lastLoadUrl")
        }

        // SwipeRefresh => set lastLoadUrl before reload
        swipeRefreshLayout.setOnRefreshListener {
            // didFailLoad can only be true when a failing URL equalled lastLoadUrl, so lastLoadUrl
            // is non-null on this path.
            if (didFailLoad) {
                // After a failed load the WebView shows about:blank, so the failed site in
                // lastLoadUrl is loaded again instead.
                didFailLoad = false
                webView.loadUrl(lastLoadUrl!!)
                return@setOnRefreshListener
            }
            didFailLoad = false
            // Records the current URL before reloading, so a failure of this reload matches
            // lastLoadUrl and shows as an error.
            lastLoadUrl = webView.url // This is the site we are about to reload
            webView.reload()
        }

        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            // skip blob => let injection code handle
            if (url.startsWith("blob:")) {
                Log.d("MainActivity", "Ignoring blob => $url")
                return@setDownloadListener
            }
            // Below API 29, the permission is requested and this download is dropped, so the user
            // has to start it again after granting.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !hasWritePermission()) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    WRITE_REQUEST_CODE
                )
                return@setDownloadListener
            }
            // guessFileName takes the name from Content-Disposition, then from the URL path, and
            // uses the MIME type to pick an extension.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType)
                // The WebView's user agent is passed on so the server sees the same client that
                // asked for the file.
                addRequestHeader("User-Agent", userAgent)
                setTitle(fileName)
                setDescription("Downloading file\u2026")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with restoreState in onCreate so that back/forward history and the current page
        // survive recreation.
        webView.saveState(outState)
        Log.d("MainActivity", "onSaveInstanceState => webView state saved.")
    }

    /**
     * Runs at most one network check per activity instance. Each path ends in
     * checkNotificationPermission unless the update dialog was shown.
     */
    private fun checkForAppUpdates() {
        // If we already checked online this session, skip
        if (didWeCheckUpdateThisSession) {
            Log.d("MainActivity", "Already checked update => skip.")
            // We still want to ask notifications if no update found. Let's do that:
            checkNotificationPermission()
            return
        }
        didWeCheckUpdateThisSession = true

        // The HTTP request runs on a plain background thread, and all UI work goes back through
        // runOnUiThread.
        Thread {
            try {
                val localInfo = packageManager.getPackageInfo(packageName, 0)
                // A missing versionName throws here, and the catch below turns that into the
                // notification prompt, like any other failure.
                val localVersionStr = localInfo.versionName!!
                val localVersion = parseVersion(localVersionStr)

                val updateUrl = "https://www.novelhub.example/app/version.txt"
                val connection = (URL(updateUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000
                    // Connect and read each time out after 5 seconds, so a stalled server ends in
                    // the catch block.
                    readTimeout = 5000
                    requestMethod = "GET"
                }

                val response = StringBuilder()
                try {
                    BufferedReader(InputStreamReader(connection.inputStream)).use { br ->
                        var line: String?
                        while (br.readLine().also { line = it } != null) {
                            // Lines are appended without separators, so a multi-line body is
                            // joined into one string before parsing.
                            response.append(line)
                        }
                    }
                } finally {
                    connection.disconnect()
                }

                val remoteStr = response.toString().trim()
                Log.d("MainActivity", "remote version => $remoteStr")

                // For a body "version=1.3" this yields "1.3". With no "version=" marker,
                // substringAfter returns the whole string, so a bare "1.3" also works.
                val remoteVersionString = remoteStr.substringAfter("version=").trim()
                val remoteVersion = parseVersion(remoteVersionString)

                // Versions compare as doubles: a remote "2.0" against a local "1.5" shows the
                // dialog, and equal values fall through to the notification prompt.
                if (remoteVersion > localVersion) {
                    // Show update => no notification prompts
                    runOnUiThread { showUpdateDialog() }
                } else {
                    // No update => we must still do notification prompt
                    runOnUiThread {
                        // Checked on the UI thread, where showUpdateDialog sets the flag.
                        if (!didWeShowUpdateDialog) {
                            checkNotificationPermission()
                        }
                    }
                }

            } catch (e: Exception) {
                Log.e("MainActivity", "Failed to check updates: $e")
                // Even if error => we do notification prompt
                runOnUiThread { checkNotificationPermission() }
            }
        }.start()
    }

    /**
     * Turns a version string into a Double so two versions can be compared; "1.5" gives 1.5, and
     * any unparsable text gives 0.0.
     */
    private fun parseVersion(str: String): Double {
        return try {
            str.toDouble()
        } catch (e: NumberFormatException) {
            0.0
        }
    }

    /**
     * The flag is set before the dialog appears, so later notification checks see it at once.
     * "Update" opens the APK URL with ACTION_VIEW and leaves the download to whatever app handles
     * it.
     */
    private fun showUpdateDialog() {
        didWeShowUpdateDialog = true

        AlertDialog.Builder(this)
            .setTitle("New Update Available")
            .setMessage("A newer version of this app is available. Would you like to update?")
            .setPositiveButton("Update") { dialog, _ ->
                dialog.dismiss()
                val browserIntent = Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.novelhub.example/app/NOVELHUB.apk"))
                startActivity(browserIntent)
            }
            .setNegativeButton("Later") { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * The checks run in order: update shown, API below 33, already asked in this instance, stored
     * limit reached, already granted. Only when all of them pass does it prompt and increment the
     * stored count.
     */
    private fun checkNotificationPermission() {
        // If we already showed an update => skip notifications
        if (didWeShowUpdateDialog) {
            Log.d("MainActivity", "Skipping notification => update took priority.")
            return
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // Already asked once this session => skip
        if (didWeAskThisSession) {
            Log.d("MainActivity", "Notification prompt => asked once => skip.")
            return
        }

        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The count grows by one on every prompt path, accepted or cancelled. With a limit of 2,
        // counts 0 and 1 prompt and a count of 2 skips for good.
        val notificationAskCount = prefs.getInt(KEY_NOTIFICATION_ASK_COUNT, 0)
        if (notificationAskCount >= MAX_NOTIFICATION_ASK) {
            Log.d("MainActivity", "Notification prompt limit => skip.")
            return
        }

        val hasPermission = ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS
        )
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            Log.d("MainActivity", "Notification permission => already granted.")
            return
        }

        // Set before any dialog, so further calls in this instance return early even while the
        // dialog is still open.
        didWeAskThisSession = true

        // The rationale dialog is shown only when the system reports an earlier denial. On a first
        // ask, the system request is made directly in the else branch.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.POST_NOTIFICATIONS
            )
        ) {
            AlertDialog.Builder(this)
                .setTitle("Notification Permission Needed")
                .setMessage("We need this permission to notify you when new novels and chapters are released on our site. This way, you won't miss any updates!")
                .setPositiveButton("OK") { d, _ ->
                    val currentCount = prefs.getInt(KEY_NOTIFICATION_ASK_COUNT, 0)
                    prefs.edit().putInt(KEY_NOTIFICATION_ASK_COUNT, currentCount + 1).apply()
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        NOTIFICATION_PERMISSION_CODE
                    )
                    d.dismiss()
                }
                .setNegativeButton("Cancel") { d, _ ->
                    val currentCount = prefs.getInt(KEY_NOTIFICATION_ASK_COUNT, 0)
                    prefs.edit().putInt(KEY_NOTIFICATION_ASK_COUNT, currentCount + 1).apply()
                    d.dismiss()
                }
                .create()
                .show()
        } else {
            val currentCount = prefs.getInt(KEY_NOTIFICATION_ASK_COUNT, 0)
            prefs.edit().putInt(KEY_NOTIFICATION_ASK_COUNT, currentCount + 1).apply()
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION_CODE
            )
        }
    }

    /**
     * Wraps the export button's existing onclick handler. It gathers the checked localStorage
     * categories, runs the original handler, then sends the pretty-printed JSON to the bridge as
     * "library".
     */
    private fun injectLibraryPatch() {
        val js = """
            (function() {
              const exportBtn = document.querySelector(".export-novels");
              if (!exportBtn) return;
              
              const oldOnClick = exportBtn.onclick;
              exportBtn.onclick = function(event) {
                try {
                  const bookmarksCheckbox = document.getElementById("Bookmarks");
                  const chapterBookmarksCheckbox = document.getElementById("Chapter-Bookmarks");
                  const historyCheckbox = document.getElementById("History");
                  const selectedData = {};
                  if (bookmarksCheckbox && bookmarksCheckbox.checked) {
                    selectedData.bookmarks = JSON.parse(localStorage.getItem("bookmarks") || "[]");
                  }
                  if (chapterBookmarksCheckbox && chapterBookmarksCheckbox.checked) {
                    selectedData.chapterBookmarks = JSON.parse(localStorage.getItem("chapterBookmarks") || "[]");
                  }
                  if (historyCheckbox && historyCheckbox.checked) {
                    selectedData.history = JSON.parse(localStorage.getItem("history") || "[]");
                  }
    
                  if (Object.keys(selectedData).length === 0) {
                    alert("Please select at least one data category to export.");
                  } else {
                    const jsonStr = JSON.stringify(selectedData, null, 2);
                    if (oldOnClick) oldOnClick.call(exportBtn, event);
                    if (window.AndroidInterface && window.AndroidInterface.sendExportData) {
                      window.AndroidInterface.sendExportData(jsonStr, "library");
                    }
                  }
                } catch(e) {
                  console.error("library export patch error", e);
                }
              };
            })();
        """.trimIndent()
        // evaluateJavascript runs the script in the current page, and the null callback means its
        // result is discarded.
        webView.evaluateJavascript(js, null)
    }

    /**
     * Replaces the export button's handler outright. JSON.parse(null) gives null, so a missing key
     * becomes [] and triggers the alert. Otherwise the handler starts a blob download and also
     * sends the content to the bridge as "replacements".
     */
    private fun injectChapterPatch() {
        val js = """
            (function() {
              const exportBtn = document.getElementById('replace-export');
              if (!exportBtn) return;
    
              exportBtn.onclick = function() {
                try {
                  var replacements = JSON.parse(localStorage.getItem('replacements')) || [];
                  if (replacements.length === 0) {
                      alert('No data available to export.');
                      return;
                  }
                  var fileName = 'NOVELHUB - Replacements [' + new Date().toLocaleDateString() + '].json';
                  var fileContent = JSON.stringify(replacements, null, 4);
                  var blob = new Blob([fileContent], { type: 'application/json' });
                  var link = document.createElement('a');
                  link.href = URL.createObjectURL(blob);
                  link.download = fileName;
                  link.click();
    
                  if (window.AndroidInterface && window.AndroidInterface.sendExportData) {
                    window.AndroidInterface.sendExportData(fileContent, "replacements");
                  }
                } catch(e) {
                  console.error("replace-export patch error", e);
                }
              };
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    /**
     * Inner class so it can reach the activity's fields and methods. Its methods run on a WebView
     * bridge thread, not the main thread.
     */
    inner class AppExportInterface {
        @JavascriptInterface
        @Throws(IOException::class)
        fun sendExportData(jsonString: String, exportType: String) {
            Log.d("AppExportInterface", "Got data length=${jsonString.length}, exportType=$exportType")
            // Only pages on HTTPS and the same host as HOME_URL get through. A null URL, another
            // scheme or another host returns without writing anything.
            val pageUri = currentPageUrl?.let { Uri.parse(it) }
            if (pageUri == null || pageUri.scheme != "https" ||
                pageUri.host != Uri.parse(HOME_URL).host
            ) {
                Log.w("AppExportInterface", "Export request from other origin => ignoring")
                return
            }
            // Only exact matches are rejected, so "{ }" or a pretty-printed empty object would
            // still be written.
            if (jsonString.isEmpty() || jsonString == "{}" || jsonString == "[]") {
                Log.w("AppExportInterface", "Data is empty or {} or []")
                return
            }
            // Below API 29, writing to the public Downloads directory needs
            // WRITE_EXTERNAL_STORAGE. If it is missing, it is requested instead of writing, and the
            // user exports again once it is granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !hasWritePermission()) {
                // Permission requests must be made on the UI thread, which the bridge thread is
                // not.
                runOnUiThread {
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        WRITE_REQUEST_CODE
                    )
                }
                return
            }
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            // Matching ignores case, so "Library" and "library" give the same prefix, and any
            // unknown type falls back to the generic prefix.
            val fileNamePrefix = when (exportType.lowercase(Locale.getDefault())) {
                "library" -> "NOVELHUB_Library_Export_"
                "replacements" -> "NOVELHUB_Replacements_Export_"
                else -> "NOVELHUB_Export_"
            }
            // The name is the prefix, then a timestamp in yyyyMMdd_HHmmss form, then ".json". Two
            // exports of the same type within one second get the same name, and the second
            // overwrites the first.
            val fileName = "$fileNamePrefix$timeStamp.json"

            val downloadsDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            )
            val outFile = File(downloadsDir, fileName)
            // Kotlin's toByteArray encodes in UTF-8, and use closes the stream even if the write
            // throws.
            FileOutputStream(outFile).use { fos ->
                fos.write(jsonString.toByteArray())
            }
            // Called after the file is written, so if notifications are not allowed the export is
            // still saved without any notice.
            showDownloadNotification(fileName)
        }
    }

    private fun showDownloadNotification(fileName: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            )
            // On API 33 and above, a missing POST_NOTIFICATIONS grant skips the notification
            // without any message.
            if (granted != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }
        val builder = NotificationCompat.Builder(this, DOWNLOAD_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_download)
            .setContentTitle("Download Complete")
            .setContentText("Saved to Downloads: $fileName")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        with(NotificationManagerCompat.from(this)) {
            // The id is the current time in milliseconds truncated to an Int, so separate exports
            // get separate notifications instead of replacing one another.
            notify(System.currentTimeMillis().toInt(), builder.build())
        }
    }

    /**
     * Declared after its use, but it is a property initialized with the instance, so it is set
     * before onCreate runs.
     */
    private val DOWNLOAD_CHANNEL_ID = "download_channel"
    private fun createDownloadNotificationChannel() {
        val channelName = "Downloads"
        val desc = "Notifications for downloaded files"
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(DOWNLOAD_CHANNEL_ID, channelName, importance).apply {
            description = desc
        }
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not change its importance, so calling
        // this on every onCreate is harmless.
        nm.createNotificationChannel(channel)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // Only a single picked URI is returned, from data.data. A cancel or an empty result
            // gives null, which the WebView treats as no file chosen.
            val results = if (resultCode == RESULT_OK && data != null) {
                data.data?.let { arrayOf(it) }
            } else null
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun hasWritePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            WRITE_REQUEST_CODE -> {
            }
        }
    }

    override fun onBackPressed() {
        // Back goes through the WebView's history first and closes the activity only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
