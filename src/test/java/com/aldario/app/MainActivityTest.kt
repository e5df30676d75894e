/*
 * Robolectric tests that build MainActivity and drive it the way Android and its WebView would.
 * They call the installed WebViewClient, WebChromeClient, download listener and JavaScript bridge
 * directly, then read the results from Robolectric shadows: loaded URLs, dialogs, requested
 * permissions, queued downloads, files and notifications. The update check makes a real HTTP
 * request, and Site answers it from a local server, so tests that depend on the check wait on the
 * main looper. Every helper that reads activity needs start() first. Site, ShadowAlertDialog and
 * the shared preferences can carry state from one start() to the next inside a test.
 */
package com.aldario.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.util.Pair
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The tests compare loaded URLs against this exact string. The update dialog's APK link is
     * expected under it, at app/NOVELHUB.apk.
     */
    private val home = "https://www.novelhub.example/"

    /** Stands in for the site on this machine: every https URL is routed to a local server. */
    private object Site {
        @Volatile var status = 200
        @Volatile var version = "version=1.0"
        /**
         * Port 0 lets the system pick a free port, which the handler factory later reads from
         * server.address.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/app/version.txt") { exchange ->
                val body = version.toByteArray()
                // The 500 case has an empty body. A length of 0 makes the exchange chunked, and
                // closing the stream ends it with no bytes, so the client still sees the status.
                exchange.sendResponseHeaders(status, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }

        init {
            // A JVM accepts only one handler factory. This init runs once, on first reference to
            // Site, which is the Site.serve call in startAndCheckUpdate. Returning null leaves
            // every non-https protocol on its built-in handler.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) =
                        URL("http", "127.0.0.1", server.address.port, u.file).openConnection()
                }
            }
        }

        /**
         * Call this before the first page finishes, because the update check reads whatever status
         * and body are set at that moment.
         */
        fun serve(status: Int, version: String) {
            this.status = status
            this.version = version
        }
    }

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Both getters look the view up on every use, so after recreate() or a second start() they
     * point at the current activity's WebView.
     */
    private val webView get() = activity.findViewById<WebView>(R.id.myWebView)
    private val web get() = shadowOf(webView)

    private fun start() {
        // setup() drives the activity through create, start, resume and visible, as a launch
        // would.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    /**
     * Advances the paused main looper's clock and runs every task due by then. With 0 seconds it
     * runs only the tasks that are already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Nothing loads pages here, so a page load is simulated by calling the client's start and
     * finish callbacks in the order a WebView calls them.
     */
    private fun finishPage(url: String) {
        web.webViewClient.onPageStarted(webView, url, null)
        web.webViewClient.onPageFinished(webView, url)
    }

    /**
     * Reports a host-lookup failure for url. With mainFrame false it stands for a failed
     * subresource rather than a failed page.
     */
    private fun fail(url: String, mainFrame: Boolean = true) {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        web.webViewClient.onReceivedError(webView, request, error)
    }

    /**
     * Matches substrings of the messages MainActivity logged under its own tag.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("MainActivity").any { it.msg.contains(text) }

    /** Finishes the first page of a new session, which runs the update check against [Site]. */
    private fun startAndCheckUpdate(status: Int = 200, version: String = "version=1.0", done: () -> Boolean) {
        Site.serve(status, version)
        start()
        finishPage(home)
        // Two seconds of looper time covers the splash delay after the first page finishes.
        idle(2)
        // The check runs on another thread and posts its result to the main looper. The loop
        // therefore alternates 25 ms real sleeps with idle(), giving up after 200 rounds (about 5
        // seconds), and the assertion fails if done never became true.
        for (i in 0 until 200) {
            if (done()) break
            Thread.sleep(25)
            idle()
        }
        assertTrue(done())
    }

    /**
     * Null when the activity has requested no permission.
     */
    private fun requestedPermissions() = shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList()

    private fun onApi28(block: () -> Unit) {
        // API 28 sends the activity down its legacy storage-permission path. The finally block
        // restores SDK_INT to VANILLA_ICE_CREAM even if block throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            block()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }

    private fun prefs() = activity.getSharedPreferences("aldario_prefs", Context.MODE_PRIVATE)

    /**
     * The tests expect this counter to rise once for each notification prompt the activity shows.
     */
    private fun askCount() = prefs().getInt("notification_ask_count", 0)

    private fun grant(permission: String) = shadowOf(activity.application).grantPermissions(permission)

    /**
     * Calls the object registered as AndroidInterface directly, the way page script would.
     */
    private fun export(json: String, type: String) =
        (web.getJavascriptInterface("AndroidInterface") as MainActivity.AppExportInterface).sendExportData(json, type)

    /**
     * listFiles returns null when the directory does not exist, which yields an empty list.
     */
    private fun downloads() =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()?.toList().orEmpty()

    private fun notifications() =
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun startLoadsHomeBehindSplashWithBridgeChannelAndTopic() {
        start()
        assertEquals(home, web.lastLoadedUrl)
        assertTrue(visible(R.id.splashImage))
        assertFalse(visible(R.id.pageProgressBar))
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.databaseEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertNotNull(web.getJavascriptInterface("AndroidInterface"))
        assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel("download_channel"))
        // The topic subscription logs its success only after the main looper has run.
        idle()
        assertTrue(logged("Subscribed to /topics/all successfully."))
    }

    @Test
    fun progressShowsBarAndFinishedPageHidesBarSpinnerAndSplashLater() {
        start()
        val bar = activity.findViewById<ProgressBar>(R.id.pageProgressBar)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // A progress of 40 shows the bar with that value. Finishing the page then hides the bar
        // and ends the refresh spinner, while the splash stays up until 2 seconds later.
        web.webChromeClient.onProgressChanged(webView, 40)
        assertTrue(visible(R.id.pageProgressBar))
        assertEquals(40, bar.progress)
        swipe.isRefreshing = true
        finishPage(home)
        assertFalse(visible(R.id.pageProgressBar))
        assertFalse(swipe.isRefreshing)
        assertTrue(visible(R.id.splashImage))
        idle(2)
        assertFalse(visible(R.id.splashImage))
    }

    @Test
    fun onlyMainFrameErrorForLoadedUrlBlanksPageAndKeepsSplash() {
        start()
        // A subresource failure, and a failure for a URL other than the one loaded, both leave the
        // page alone.
        fail(home + "style.css", mainFrame = false)
        fail(home + "library")
        assertEquals(home, web.lastLoadedUrl)
        // Only a main-frame failure of the loaded URL replaces the page with about:blank.
        // Finishing that blank page does not hide the splash.
        fail(home)
        assertEquals("about:blank", web.lastLoadedUrl)
        finishPage("about:blank")
        idle(2)
        assertTrue(visible(R.id.splashImage))
    }

    @Test
    fun pullToRefreshRemembersCurrentUrlReloadsAndClearsFailure() {
        start()
        // SwipeRefreshLayout has no getter for its listener, so it is read from the mListener
        // field.
        val refresh = ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(
            activity.findViewById(R.id.swipeRefreshLayout), "mListener"
        )
        webView.loadUrl(home + "library")
        // A healthy page is refreshed with reload().
        refresh.onRefresh()
        assertEquals(1, web.reloadInvocations)
        fail(home + "library")
        assertEquals("about:blank", web.lastLoadedUrl)
        // After a failure the page is about:blank, so refresh loads the remembered URL instead of
        // reloading the blank page, and finishing it hides the splash.
        refresh.onRefresh()
        assertEquals(home + "library", web.lastLoadedUrl)
        finishPage(home + "library")
        idle(2)
        assertFalse(visible(R.id.splashImage))
    }

    @Test
    fun newerVersionShowsUpdateDialogWhoseButtonsOpenApkOrClose() {
        // A served "version=1.1" counts as newer than the app's version.
        startAndCheckUpdate(version = "version=1.1") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("New Update Available", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.novelhub.example/app/NOVELHUB.apk", browser.dataString)
        // Opening the APK link requests no notification permission.
        assertNull(requestedPermissions())

        // A bare "2" also brings up the dialog. Waiting for isShowing keeps the first dialog,
        // already dismissed, from ending the wait.
        startAndCheckUpdate(version = "2") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // The negative button closes the dialog without starting anything.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun sameOrUnreadableVersionOrFailedCheckRunsNotificationPrompt() {
        // The three cases are a bare "1.0", an unreadable "version=beta", and a failed request
        // with status 500.
        for ((status, version) in listOf(200 to "1.0", 200 to "version=beta", 500 to "")) {
            startAndCheckUpdate(status, version) { requestedPermissions() != null }
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), requestedPermissions())
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
            // Clearing the preferences resets the ask count, which would otherwise stop the third
            // round at its limit of two.
            prefs().edit().clear().commit()
        }
    }

    @Test
    fun notificationPromptRunsOnceASessionAndTwiceEver() {
        startAndCheckUpdate { requestedPermissions() != null }
        assertEquals(1, askCount())
        // A second finished page in the same session is skipped and leaves the count at 1.
        finishPage(home + "library")
        idle(2)
        assertTrue(logged("asked once => skip"))
        assertEquals(1, askCount())
        // Each new session starts after the previous activity is destroyed. The third session
        // finds a count of 2 and skips the prompt.
        controller.pause().stop().destroy()

        startAndCheckUpdate { requestedPermissions() != null }
        assertEquals(2, askCount())
        controller.pause().stop().destroy()

        startAndCheckUpdate { logged("Notification prompt limit => skip.") }
        assertNull(requestedPermissions())
    }

    @Test
    fun notificationPromptShowsRationaleAndSkipsWhenGranted() {
        // With the rationale flag set, the prompt shows a dialog first. Declining still raises the
        // count, to 1, without requesting the permission. Accepting raises it to 2 and makes the
        // request.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        startAndCheckUpdate { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(1, askCount())
        assertNull(requestedPermissions())
        // The reset stops the next wait from matching the dialog that was just answered.
        ShadowAlertDialog.reset()

        startAndCheckUpdate { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(2, askCount())
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), requestedPermissions())

        prefs().edit().clear().commit()
        // With the permission already granted, the prompt is skipped and the count stays at 0.
        grant(Manifest.permission.POST_NOTIFICATIONS)
        startAndCheckUpdate { logged("already granted") }
        assertEquals(0, askCount())
    }

    @Test
    fun finishedPagesGetTheirExportPatchUnlessLoadFailed() {
        start()
        finishPage(home + "library")
        // Library pages get a script that exports as "library". Chapter pages get one that exports
        // as "replacements".
        assertTrue(web.lastEvaluatedJavascript.contains("sendExportData(jsonStr, \"library\")"))
        finishPage(home + "chapter/12")
        assertTrue(web.lastEvaluatedJavascript.contains("sendExportData(fileContent, \"replacements\")"))

        // A fresh activity. A novels page gets no script, and once the home page has failed, even
        // a library page gets none.
        start()
        finishPage(home + "novels")
        assertNull(web.lastEvaluatedJavascript)
        fail(home)
        finishPage(home + "library")
        assertNull(web.lastEvaluatedJavascript)
    }

    @Test
    fun exportWritesJsonToDownloadsAndNotifies() {
        start()
        grant(Manifest.permission.POST_NOTIFICATIONS)
        finishPage(home + "library")
        export("{\"history\": [1]}", "library")
        val file = downloads().single()
        // The pattern is the prefix, then 8 digits, an underscore and 6 digits, then .json.
        assertTrue(file.name.matches(Regex("NOVELHUB_Library_Export_\\d{8}_\\d{6}\\.json")))
        assertEquals("{\"history\": [1]}", file.readText())
        val notification = notifications().single()
        assertEquals("Download Complete", shadowOf(notification).contentTitle)
        assertEquals("Saved to Downloads: ${file.name}", shadowOf(notification).contentText)
        assertEquals(R.drawable.ic_download, notification.smallIcon.resId)
    }

    @Test
    fun exportChecksOriginAndPayloadAndNamesFileByType() {
        start()
        // Each of these exports is dropped: one before any page has finished, one from an http
        // page, one from another host, the empty payloads "", "{}" and "[]", and one on API 28
        // without storage permission. The API 28 case requests WRITE_EXTERNAL_STORAGE instead of
        // writing.
        export("[1]", "library")
        for (page in listOf("http://www.novelhub.example/library", "https://evil.example/library")) {
            finishPage(page)
            export("[1]", "library")
        }
        finishPage(home + "chapter/1")
        for (empty in listOf("", "{}", "[]")) export(empty, "replacements")
        onApi28 { export("[1]", "replacements") }
        assertTrue(downloads().isEmpty())
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestedPermissions())

        export("[1]", "Replacements")
        export("[2]", "other")
        // Cutting each name at "Export_" leaves the type part. "Replacements" yields
        // NOVELHUB_Replacements_, and an unknown type such as "other" yields plain NOVELHUB_.
        val names = downloads().map { it.name.substringBeforeLast("Export_") }.sorted()
        assertEquals(listOf("NOVELHUB_", "NOVELHUB_Replacements_"), names)
        // Notification permission was never granted in this test, so the saved files post no
        // notification.
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun fileChooserHandsPickedFileOrNullBackOnce() {
        start()
        val picked = mutableListOf<Array<Uri>?>()
        // Returning true means the activity keeps the callback until the chooser result arrives.
        assertTrue(web.webChromeClient.onShowFileChooser(webView, ValueCallback { picked.add(it) }, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.intent.action)
        val uri = Uri.parse("content://docs/cover.png")
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertArrayEquals(arrayOf(uri), picked.single())

        val cancelled = mutableListOf<Array<Uri>?>()
        web.webChromeClient.onShowFileChooser(webView, ValueCallback { cancelled.add(it) }, null)
        val second = shadowOf(activity).nextStartedActivityForResult
        // A cancelled chooser hands null to its own callback, and the first callback is not called
        // a second time.
        shadowOf(activity).receiveResult(second.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<Array<Uri>?>(null), cancelled)
        assertEquals(1, picked.size)
    }

    @Test
    fun downloadIsQueuedWithNameTypeAndUserAgentButBlobAndOldApiWithoutPermissionAreNot() {
        start()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // The title comes from the filename in the Content-Disposition value. The MIME type and
        // the User-Agent header are passed through. The following blob: URL is not queued.
        web.downloadListener.onDownloadStart(
            home + "files/book.epub", "TestAgent/1.0", "attachment; filename=\"book.epub\"", "application/epub+zip", 10
        )
        web.downloadListener.onDownloadStart("blob:" + home + "1234", "TestAgent/1.0", "", "application/json", 10)
        assertEquals(1, downloads.requestCount)
        // queueCounter holds the id of the most recently queued request.
        val request = shadowOf(downloads.getRequest(ReflectionHelpers.getStaticField(ShadowDownloadManager::class.java, "queueCounter")))
        assertEquals("book.epub", request.title)
        assertEquals("application/epub+zip", request.mimeType)
        assertTrue(request.requestHeaders.contains(Pair("User-Agent", "TestAgent/1.0")))

        onApi28 {
            web.downloadListener.onDownloadStart(home + "files/a.epub", "TestAgent/1.0", "", "application/epub+zip", 10)
        }
        // On API 28 without storage permission, nothing is queued and WRITE_EXTERNAL_STORAGE is
        // requested.
        assertEquals(1, downloads.requestCount)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestedPermissions())
    }

    @Test
    fun backWalksWebViewHistoryThenLeaves() {
        start()
        web.setCanGoBack(true)
        // Back goes through WebView history while there is any, and finishes the activity once
        // there is none.
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rotationRestoresWebViewStateInsteadOfLoadingHome() {
        start()
        web.pushEntryToHistory(home + "library")
        // The recreated activity restores its WebView state, so its last loaded URL is the history
        // entry rather than home.
        activity = controller.recreate().get()
        assertEquals(home + "library", web.lastLoadedUrl)
    }
}
